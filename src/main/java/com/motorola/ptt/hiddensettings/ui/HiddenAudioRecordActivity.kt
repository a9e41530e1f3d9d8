/*
 * Records microphone audio to a WAV file in the app's files directory and plays the last recording
 * back. Starting a recording first checks or requests the record-audio permission, then runs a
 * background task that writes a 44-byte header followed by 16-bit mono PCM at 44100 Hz. Once the
 * loop ends, the header's two size fields are patched. The stop button cancels that task, and the
 * loop checks for cancellation before each read. The shared recordTask field marks whether a
 * recording is in progress, and the single MediaPlayer is reused for every playback.
 */
package com.motorola.ptt.hiddensettings.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

/**
 * Hidden settings screen with start, stop and play buttons for a test recording; it also acts as
 * its own MediaPlayer prepared listener.
 */
class HiddenAudioRecordActivity :
  BaseActivity(),
  MediaPlayer.OnPreparedListener {

  //region Members

  private var recordTask: Future<Unit>? = null
  /**
   * Kept for the playback task but never read after it is assigned.
   */
  private var playTask: Future<Unit>? = null

  /**
   * One player for the activity's whole life; playAudio resets it before each new data source.
   */
  private var mediaPlayer = MediaPlayer()

  /**
   * Set when a recording starts, so play is offered even for a recording that is still being
   * written.
   */
  private var recordedFile: File? = null

  /**
   * Twice the platform minimum for this sample rate, mask and encoding; the same size is used for
   * the recorder and for the read buffer.
   */
  private val BUFFER_SIZE = AudioRecord.getMinBufferSize(
    SAMPLE_RATE,
    CHANNEL_MASK,
    ENCODING
  ) * 2

  //endregion

  //region Public Methods

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_audio_record_test)

    val recordStartButton: Button = findViewById(R.id.btn_start_record)
    // Records at once if permission is already granted; otherwise onRequestPermissionsResult
    // starts the task after the user grants it.
    recordStartButton.setSafeOnClickListener {
      if (ContextCompat.checkSelfPermission(
          this,
          Manifest.permission.RECORD_AUDIO
        ) ==
        PackageManager.PERMISSION_GRANTED
      ) {
        launchTask()
      } else {
        ActivityCompat.requestPermissions(
          this,
          arrayOf(Manifest.permission.RECORD_AUDIO),
          PERMISSION_RECORD_AUDIO
        )
      }
    }

    val recordStopButton: Button = findViewById(R.id.btn_stop_record)
    // When no task exists, the safe call does nothing. cancel(false) does not interrupt the
    // thread, so recording ends only when the loop next polls isCancelled, after at most one more
    // buffer.
    recordStopButton.setSafeOnClickListener {
      if (recordTask?.isCancelled == true) {
        Toast.makeText(this, "Record task not running.", Toast.LENGTH_SHORT)
                .show()
      } else {
        recordTask?.cancel(false)
      }
    }

    val playButton: Button = findViewById(R.id.btn_play)
    // The toast appears only before the first recording, because recordedFile is never cleared
    // afterwards.
    playButton.setSafeOnClickListener {
      if (recordedFile != null) {
        playAudio()
      } else {
        Toast.makeText(this, "Audio file not found!", Toast.LENGTH_SHORT)
          .show()
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    // Starts false for an empty result array, as when the request is dismissed, so that case
    // counts as not granted.
    var allGranted = grantResults.isNotEmpty()
    grantResults.forEach { result ->
      allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED
    }

    if (allGranted) {
      when (requestCode) {
        PERMISSION_RECORD_AUDIO -> launchTask()
        else -> {
          OLog.d(
            TAG,
            "Permission request code: $requestCode and permissions array: $permissions"
          )
          Toast.makeText(
            this,
            "Unknown permission granted for this activity!",
            Toast.LENGTH_SHORT
          )
            .show()
        }
      }
    } else {
      Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Maps the AudioFormat constants to a channel count and a bit depth, then writes the header. Any
   * other mask or encoding throws IllegalArgumentException, which the recording task does not
   * catch.
   */
  private fun writeWavHeader(
    out: OutputStream,
    channelMask: Int,
    sampleRate: Int,
    encoding: Int
  ) {
    // Convert the channel mask into a channel count
    val channels: Int = when (channelMask) {
      AudioFormat.CHANNEL_IN_STEREO -> 2
      AudioFormat.CHANNEL_IN_MONO -> 1
      else -> {
        throw IllegalArgumentException("Unacceptable channel mask")
      }
    }

    // Convert the multi-bit depth into a short
    val bitDepth: Int = when (encoding) {
      AudioFormat.ENCODING_PCM_8BIT -> 8
      AudioFormat.ENCODING_PCM_16BIT -> 16
      AudioFormat.ENCODING_PCM_FLOAT -> 32
      else -> {
        throw IllegalArgumentException("Unacceptable encoding")
      }
    }

    writeWavHeader(
      out,
      channels.toShort(),
      sampleRate,
      bitDepth.toShort()
    )
  }

  /**
   * Packs the 14 little-endian bytes (2+4+4+2+2) that follow the fmt subchunk's AudioFormat field.
   * For mono 16-bit at 44100 Hz, ByteRate is 44100*1*2 = 88200 and BlockAlign is 2. The two size
   * fields stay zero until updateWavHeader fills them, and the full header is 44 bytes.
   */
  private fun writeWavHeader(
    out: OutputStream,
    channels: Short,
    sampleRate: Int,
    bitDepth: Short
  ) {
    // Convert the multi-byte integers to raw bytes in little endian format as required by the spec
    val littleBytes =
      ByteBuffer
        .allocate(14)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putShort(channels)
        .putInt(sampleRate)
        .putInt(sampleRate * channels * (bitDepth / 8))
        .putShort((channels * (bitDepth / 8)).toShort())
        .putShort(bitDepth)
        .array()

    // Not necessarily the best, but it's very easy to visualize this way
    val header = byteArrayOf(
      // RIFF header
      'R'.toByte(),
      'I'.toByte(),
      'F'.toByte(),
      'F'.toByte(), // ChunkID
      0,
      0,
      0,
      0, // ChunkSize (must be updated later)
      'W'.toByte(),
      'A'.toByte(),
      'V'.toByte(),
      'E'.toByte(), // Format
      // fmt subchunk
      'f'.toByte(),
      'm'.toByte(),
      't'.toByte(),
      ' '.toByte(), // Subchunk1ID
      16,
      0,
      0,
      0, // Subchunk1Size
      1,
      0, // AudioFormat
      littleBytes[0],
      littleBytes[1], // NumChannels
      littleBytes[2],
      littleBytes[3],
      littleBytes[4],
      littleBytes[5], // SampleRate
      littleBytes[6],
      littleBytes[7],
      littleBytes[8],
      littleBytes[9], // ByteRate
      littleBytes[10],
      littleBytes[11], // BlockAlign
      littleBytes[12],
      littleBytes[13], // BitsPerSample
      // data subchunk
      'd'.toByte(),
      'a'.toByte(),
      't'.toByte(),
      'a'.toByte(), // Subchunk2ID
      0,
      0,
      0,
      0 // Subchunk2Size (must be updated later)
    )

    out.write(header, 0, header.size)
  }

  /**
   * Runs after the output stream is closed, so the file length includes every byte written. For a
   * one-second recording of 88244 bytes, ChunkSize becomes 88236 (length minus the 8-byte RIFF
   * preamble) and Subchunk2Size becomes 88200 (length minus the 44-byte header).
   */
  internal fun updateWavHeader(wav: File) {
    val sizes = ByteBuffer
      .allocate(8)
      .order(ByteOrder.LITTLE_ENDIAN)
      // There are probably a bunch of different/better ways to calculate
      // these two given your circumstances. Cast should be safe since if the WAV is
      // > 4 GB we've already made a terrible mistake.
      .putInt((wav.length() - 8).toInt()) // ChunkSize
      .putInt((wav.length() - 44).toInt()) // Subchunk2Size
      .array()

    // If the file cannot be opened, the method only logs and returns, and the sizes stay zero.
    val accessWave = try {
      RandomAccessFile(wav, "rw")
    } catch (e: IOException) {
      OLog.e(TAG, "Couldn't write access wave file. Error $e")
      return
    }
    try {
      // Offset 4 holds ChunkSize and offset 40 holds Subchunk2Size in the 44-byte header.
      accessWave.seek(4) // Write size to RIFF header
      accessWave.write(sizes, 0, 4)
      accessWave.seek(40) // Write size to Subchunk2Size field
      accessWave.write(sizes, 4, 4)
    } catch (e: IOException) {
      OLog.e(TAG, "Couldn't write access wave file. Error $e")
    } finally {
      try {
        accessWave.close()
      } catch (e: IOException) {
        OLog.e(TAG, "Couldn't close access wave file. Error $e")
      }
    }
  }

  //endregion

  //region Private Methods

  private fun launchTask() {
    // Names the file after the current time in seconds, so two starts within the same second would
    // share a name.
    val baseFilePath = "${filesDir}/recording_${System.currentTimeMillis() / 1000}.wav"
    val wavFile = File(baseFilePath)

    val toast = Toast.makeText(this, baseFilePath, Toast.LENGTH_SHORT)
    toast.show()

    // Branches are checked in order. Any existing task, finished or not, shows "already running",
    // and only a null task starts a recording. The task clears the field itself when it ends.
    when {
      recordTask != null -> Toast.makeText(this, "Task already running...", Toast.LENGTH_SHORT).show()
      recordTask?.isDone == true || recordTask?.isCancelled == true -> recordAudio(wavFile)
      recordTask == null -> {
        recordAudio(wavFile)
      }
    }
  }

  private fun recordAudio(wavFile: File) {
    // The whole recording runs off the UI thread. Later code reads recordTask from inside this
    // block, and the field holds the Future only after doAsync returns.
    recordTask = doAsync {
      var audioRecorder: AudioRecord? = null
      var wavOutputStream: FileOutputStream? = null
      var recordingStartTime = 0L
      var recordingEndTime = 0L

      recordedFile = wavFile

      try {
        audioRecorder = AudioRecord(
          AUDIO_SOURCE,
          SAMPLE_RATE,
          CHANNEL_MASK,
          ENCODING,
          BUFFER_SIZE
        )

        wavOutputStream = FileOutputStream(wavFile)

        writeWavHeader(wavOutputStream, CHANNEL_MASK, SAMPLE_RATE, ENCODING)

        val buffer = ByteArray(BUFFER_SIZE)
        var exceedsSizeLimitInt = false
        var dataLength: Long = 0

        recordingStartTime = SystemClock.elapsedRealtime()
        audioRecorder.startRecording()

        while (!exceedsSizeLimitInt) {
          // Polled once per buffer; this check is how the stop button ends the loop.
          if (recordTask != null && recordTask?.isCancelled == true) {
            break
          }

          // Blocks until a buffer's worth of audio is available. Each buffer is also logged in
          // Base64 at verbose level.
          val nBytes = audioRecorder.read(buffer, 0, BUFFER_SIZE)
          val results = Base64.encodeBytes(buffer)
          OLog.v(TAG, results)

          // Data size is capped near the unsigned 32-bit limit of the WAV size fields. The final
          // buffer is copied byte by byte up to the cap, and then the loop stops.
          if (nBytes + dataLength > MAX_INT_VALUE) {
            // Write only up to the size limit, then stop recording
            for (i in 0 until nBytes)
              if (dataLength <= MAX_INT_VALUE) {
                wavOutputStream.write(buffer[i].toInt())
                dataLength++
              }
            exceedsSizeLimitInt = true
          } else {
            wavOutputStream.write(buffer, 0, nBytes)
            dataLength += nBytes
          }
        }
      } catch (e: IOException) {
        OLog.e(TAG, "Error while recording file: $e")
      } catch (e: IllegalStateException) {
        OLog.e(TAG, "Error while recording file: $e")
      } finally {
        // Stops only a recorder that is actually recording, so recordingEndTime stays 0 otherwise.
        // The recorder is released only if it was initialized.
        if (audioRecorder != null) {
          try {
            if (audioRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
              audioRecorder.stop()
              recordingEndTime = SystemClock.elapsedRealtime()
            }
          } catch (e: IllegalStateException) {
            OLog.e(TAG, "Audio record can't stop. Error: $e")
          }
          if (audioRecorder.state == AudioRecord.STATE_INITIALIZED) {
            audioRecorder.release()
          }
        }
        wavOutputStream?.apply {
          try {
            close()
          } catch (e: IOException) {
            OLog.e(TAG, "Error trying to close wav output file: $e")
          }
        }
      }

      // Patching happens after the stream is closed in the finally block above, so the file length
      // is final.
      try {
        updateWavHeader(wavFile)
      } catch (e: IOException) {
        OLog.e(TAG, "Couldn't update wav file header. Error: $e")
      }

      // Clearing the field lets launchTask start a new recording.
      recordTask = null

      runOnUiThread {
        // Whole seconds by integer division, and size in decimal megabytes; for example, 88244
        // bytes over 1000 ms shows "0.09 MB / 1 seconds".
        val duration = (recordingEndTime - recordingStartTime) / 1000
        val toast = Toast.makeText(
          this@HiddenAudioRecordActivity,
          String.format(
            Locale.getDefault(),
            "%.2f MB / %d seconds",
            wavFile.length().toDouble() / 1000000,
            duration
          ),
          Toast.LENGTH_SHORT
        )
        toast.show()
      }
    }
  }

  private fun playAudio() {
    // Configures the player off the UI thread; prepareAsync returns at once and playback begins in
    // onPrepared.
    playTask = doAsync {
      try {
        // Returns the shared player to the idle state, so setDataSource is allowed even after an
        // earlier playback.
        mediaPlayer.reset()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build()
          )
        }
        mediaPlayer.setDataSource(recordedFile?.absolutePath)
        mediaPlayer.setOnPreparedListener(this@HiddenAudioRecordActivity)
        mediaPlayer.prepareAsync()
      } catch (e: IllegalArgumentException) {
        OLog.e(TAG, "Illegal argument: $e")
      } catch (e: IllegalStateException) {
        OLog.e(TAG, "Illegal state: $e")
      } catch (e: IOException) {
        OLog.e(TAG, "IO exception: $e")
      }
    }
  }

  /**
   * Starts the shared field rather than the parameter; both refer to the same player because this
   * activity is only registered on that one instance.
   */
  override fun onPrepared(mp: MediaPlayer?) {
    mediaPlayer.start()
  }

  //endregion

  //region Static Region

  companion object {
    private const val TAG = "HiddenAudioRecordActivity"
    /**
     * Request code that onRequestPermissionsResult matches in order to start recording.
     */
    private const val PERMISSION_RECORD_AUDIO = 0
    private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    private const val CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO
    private const val SAMPLE_RATE = 44100
    private const val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC
    // Largest unsigned 32-bit value, the limit of the WAV data size
    private const val MAX_INT_VALUE = Integer.MAX_VALUE.toLong() * 2 +
      1
  }

  //endregion
}
