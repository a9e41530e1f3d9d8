/*
 * Maps stored ordinals and server names back to evidence types, falling back to NONE for anything
 * it cannot match.
 */
package com.motorola.ptt.schedule.task.model

/**
 * Stored by ordinal (TaskActivityEvidenceTypeConverter); the order is that of
 * R.array.activity_evidence_option as TaskActivityCreationAdapter reads it: 0 NONE, 1 TEXT,
 * 2 PHOTO. The name is what the server sends and takes.
 */
enum class TaskActivityEvidenceType {
    NONE,
    TEXT,
    PHOTO;

    object FromOrdinal {
        /**
         * getOrElse covers both ends of the range, so ordinal 3 or -1 gives NONE.
         */
        operator fun invoke(ordinal: Int): TaskActivityEvidenceType = TaskActivityEvidenceType.values().getOrElse(ordinal) { NONE }
    }

    object FromName {
        /**
         * The match is exact and case-sensitive, so "photo" or null gives NONE.
         */
        operator fun invoke(name: String?): TaskActivityEvidenceType =
            TaskActivityEvidenceType.values().firstOrNull { it.name == name } ?: NONE
    }
}
