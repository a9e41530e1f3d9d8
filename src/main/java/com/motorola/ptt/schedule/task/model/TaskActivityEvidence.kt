/*
 * Holds one piece of evidence as a type plus a string: the text itself for TEXT, or a file path
 * for PHOTO. It is kept from shrinking because Gson maps its fields by name when it is stored.
 * toTaskActivityEvidenceRequest turns it into the request shape sent to the server.
 */
package com.motorola.ptt.schedule.task.model

import androidx.annotation.Keep
import com.motorola.ptt.schedule.task.remote.DetailsEvidenceRequest
import com.motorola.ptt.schedule.task.remote.TaskActivityEvidenceRequest
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileNotFoundException

@Keep
data class TaskActivityEvidence(
    var type: TaskActivityEvidenceType = TaskActivityEvidenceType.NONE,
    var evidence: String? = null
) {
    companion object{
        const val PHOTO_EXTENSION = "jpg"
        const val TEXT_EXTENSION = "txt"
    }

    /**
     * The type is sent as the enum constant's name. Any type other than TEXT or PHOTO, such as
     * NONE, produces null details.
     */
    fun toTaskActivityEvidenceRequest(): TaskActivityEvidenceRequest {
        return TaskActivityEvidenceRequest(
            type = type.name,
            details = when (type){
                // Text evidence is sent as is, with null for the third argument.
                TaskActivityEvidenceType.TEXT -> DetailsEvidenceRequest(
                    extension = TEXT_EXTENSION,
                    content = evidence,
                    null
                )
                // Reads the whole file at the stored path into memory. Only FileNotFoundException
                // is caught, so other I/O errors reach the caller.
                TaskActivityEvidenceType.PHOTO -> {
                    // An unreadable file is sent with empty content
                    val bytes = evidence?.let {
                        try {
                            File(evidence!!).readBytes()
                        } catch (e: FileNotFoundException) {
                            null
                        }
                    }

                    // The photo is sent as Base64 text, with the original path passed as the third
                    // argument. For example, a 3-byte file encodes to 4 characters.
                    DetailsEvidenceRequest(
                        extension = PHOTO_EXTENSION,
                        content = if (bytes != null) {
                            Base64.encodeBase64String(bytes) ?: ""
                        } else {
                            ""
                        },
                        evidence
                    )
                }
                else -> null
            }
        )
    }
}
