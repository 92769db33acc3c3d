/*
 * Queues recorded audio files and uploads them one at a time, first by POSTing to the
 * store-forward server for a signed URL and then by PUTing the file body to that URL. Callers
 * enqueue with add, and only the head of uploadList is worked on, in a loop on the IO dispatcher
 * that retries with backoff. That head entry stays in the list until the loop ends, whether by
 * success, a vanished file, too much age or too many attempts. Then it is removed and the next
 * entry is started on the main dispatcher. A successful upload deletes the local file.
 */
package ai.alo.sdk.audio

import ai.alo.sdk.Log
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object AudioUploader {
    private val TAG = Log.Source.AudioUploader
    /**
     * Compared against whole elapsed seconds after integer division, so an entry 120999 ms old
     * counts as 120 s and is kept, while one 121000 ms old is skipped.
     */
    private const val MAX_FILE_AGE_SECONDS = 120

    /**
     * timestamp is epoch milliseconds and is compared with Calendar time. languageCode is sent
     * only up to its first dash. parentMessageId is always sent as a header, even when empty.
     */
    data class AudioUploadData(
        val timestamp: Long,
        val fileLocation: String,
        val channelId: String,
        val teamId: String,
        val userId: String,
        val tenantId: String,
        val jwtAccessToken: String,
        val languageCode: String,
        val storeForwardServer: String,
        val parentMessageId: String = ""
    )

    /**
     * FIFO queue whose element 0 is the entry currently uploading; it is removed by popFile only
     * after its upload loop finishes.
     */
    private val uploadList = mutableListOf<AudioUploadData>()
    /**
     * Keeps add from starting a second loop while one runs; it goes back to false only when
     * uploadNextFile finds the list empty.
     */
    private var isFileUploading = false

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val oggMediaType = "audio/ogg; codecs=opus".toMediaType()
    private val m4aMediaType = "audio/m4a; codecs=aac".toMediaType()

    /**
     * The recorder's AAC file: the signed URL is asked for this media type, and the PUT body in
     * uploadToS3 is sent with it.
     */
    private val currentMediaType = m4aMediaType

    /**
     * When a loop is already running, the new entry just waits in the list until that loop reaches
     * it through uploadNextFile.
     */
    fun add(upload: AudioUploadData) {
        uploadList.add(upload)
        startUpload()
    }

    private fun startUpload() {
        if (!isFileUploading) {
            uploadNextFile()
        }
    }

    /**
     * Reads the head without removing it, so popFile must come before the next call, or the same
     * entry would be uploaded again.
     */
    internal fun uploadNextFile() {
        if (uploadList.count() < 1) {
            isFileUploading = false
            return
        }

        isFileUploading = true
        val uploadData = uploadList[0]

        upload(uploadData)
    }

    internal fun popFile() {
        if (uploadList.count() > 0) {
            uploadList.removeAt(0)
        }
    }

    fun upload(uploadData: AudioUploadData) {
        val fileLocation = uploadData.fileLocation
        val file = File(fileLocation)
        val fileName = file.name
        isFileUploading = true

        // A missing file is dropped on the calling thread, and the next entry is started at once.
        if (!file.exists()) {
            Log.d(TAG, "File not found, ignoring: $fileName")
            popFile()
            uploadNextFile()
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            var fileUploaded = false
            var retryCount = 0

            // The loop ends on success, when the file disappears, when the entry is too old, or
            // when retries run out.
            while (!fileUploaded) {
                try {
                    if (!file.exists()) { break }
                    if (isFileTooOld(uploadData)) { break }
                    delay(100)
                    // Get signed upload path
                    val signedUrl = awaitSignedUrl(uploadData)

                    // Upload file to S3 with the signed URL
                    awaitS3Upload(file, signedUrl)

                    // Handle successful upload
                    withContext(Dispatchers.Main) {
                        if ( file.exists() ) { file.delete() }
                    }
                    fileUploaded = true
                }
                catch (e: java.net.SocketTimeoutException) { Log.w(TAG, null,"SocketTimeoutException [${file}]") }
                catch (e: java.io.IOException) { Log.w(TAG, null,"IOException [${file}]") }
                catch (e: CancellationException) { /* Do Nothing */ }
                catch (e: Exception) { Log.w(TAG, null,"Failed to upload file [${file}]: $e") }
                finally {
                    // A break from the try still passes through here, so a too-old file that still
                    // exists waits one backoff before being dropped. Failures allow six attempts:
                    // after the sixth failure retryCount reaches 6 and the loop exits.
                    if (file.exists()) {
                        delay(retryWaitTime(retryCount))
                        retryCount++
                        if (retryCount > 5) { break } // Skipping trying to upload this file - too many attempts
                    }
                }
            }
            // Runs on every exit from the loop, so a failed entry is discarded rather than kept
            // for later.
            withContext(Dispatchers.Main) {
                popFile()
                uploadNextFile()
            }
        }
    }


    //region HELPER FUNCTIONS

    // Exponential backoff capped at 2^6 steps, plus random jitter
    internal fun retryWaitTime(retries: Int): Long {
        // retries 0 gives 1×250 plus 500–999 ms of jitter, so 750–1249 ms. retries 6 or more gives
        // 64×250 = 16000 ms plus 500–999 ms.
        return (1L shl min(retries, 6)) * 250 + Random.nextLong(500, 1000)
    }

    internal fun isFileTooOld(uploadData: AudioUploadData): Boolean {
        val currentTime = Calendar.getInstance()

        val fileTooOld = (((currentTime.timeInMillis - uploadData.timestamp) / 1000) > MAX_FILE_AGE_SECONDS)

        if ( fileTooOld ) {
            Log.w(TAG, "StoreForward File Too Old", "Will be Skipped: ${uploadData.fileLocation}")
        }

        return fileTooOld
    }

    /**
     * Both wrappers only run the helper in a child scope and return its result unchanged.
     */
    internal suspend fun awaitSignedUrl(uploadData: AudioUploadData): String =
            coroutineScope { return@coroutineScope getSignedUrl(uploadData) }
    internal suspend fun awaitS3Upload(file: File, signedUrl: String): String =
            coroutineScope { return@coroutineScope uploadToS3(file, signedUrl) }

    internal suspend fun getSignedUrl(uploadData: AudioUploadData): String {
        val fileLocation = uploadData.fileLocation
        val file = File(fileLocation)
        // The media type is written out as its full string, codecs parameter included, so the
        // signed URL matches the Content-Type used by the later PUT.
        val jsonData = """
            {
                "fileContentType":  "$currentMediaType",
                "fileName": "${file.name}"
            }
            """.trimIndent()

        val requestBody = jsonData.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("${uploadData.storeForwardServer}/upload_signed_url")
            .addHeader("Authorization", "Bearer ${uploadData.jwtAccessToken}")
            .addHeader("x-amz-acl", "private")
            .addHeader("x-alo-channel-id", uploadData.channelId)
            .addHeader("x-alo-team-id", uploadData.teamId)
            .addHeader("x-alo-tenant", uploadData.tenantId)
            .addHeader("x-alo-user-id", uploadData.userId)
            .addHeader("x-alo-language-code", uploadData.languageCode.substringBefore("-"))
            .addHeader("x-alo-track-metadata", "{}")
            .addHeader("x-alo-parent-message-id", uploadData.parentMessageId)
            .post(requestBody)
            .build()

        val client = OkHttpClient()

        return suspendCancellableCoroutine<String> { continuation ->
            val call = client.newCall(request)
            // Cancelling the waiting coroutine cancels the HTTP call too.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Only 200 is accepted. A body that does not decode into SignedUrlResponse
                    // makes the call fail through the catch, which feeds the upload loop's retry.
                    if ( response.code == 200 ) {
                        try {
                            val bodyString = response.body?.string() ?: ""
                            val signedUrlResponseModel = json.decodeFromString<SignedUrlResponse>(bodyString)
                            continuation.resume(signedUrlResponseModel.signed_url, onCancellation = {})
                        } catch (e: Exception) {
                            continuation.resumeWithException(e)
                        }
                        return
                    }
                    // Any other status closes the response and fails with the code in the message,
                    // which counts as one failed attempt.
                    response.close()
                    continuation.resumeWithException(Exception("Failed to get Signed URL [${file.name}] - Invalid Code [${response.code}]"))
                }

                override fun onFailure(call: Call, ex: IOException) {
                    continuation.resumeWithException(ex)
                }
            })
        }
    }

    internal suspend fun uploadToS3(file: File, signedUrl: String): String {
        val requestBody = file.asRequestBody(currentMediaType)

        val request = Request.Builder()
            .url(signedUrl)
            .put(requestBody)
            .build()

        val client = OkHttpClient()

        return suspendCancellableCoroutine<String> { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Accepts 200, 203 and 204; the returned body is not used by the upload loop.
                    if ( listOf(200, 203, 204).contains(response.code) ) {
                        val bodyString = response.body?.string() ?: ""
                        continuation.resume(bodyString, onCancellation = {})
                        return
                    }
                    response.close()
                    continuation.resumeWithException(Exception("Failed to Upload Signed URL [${file.name}] - Invalid Code [${response.code}]"))
                }

                override fun onFailure(call: Call, ex: IOException) {
                    continuation.resumeWithException(ex);
                }
            })
        }
    }

    //endregion HELPER FUNCTIONS

    //region JSON

    @Serializable
    private data class SignedUrlResponse(val signed_url: String)

    /**
     * ignoreUnknownKeys lets the signed-URL response carry extra fields besides signed_url.
     */
    val json = Json { ignoreUnknownKeys = true }

    //endregion JSON
}
