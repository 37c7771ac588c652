/*
 * Exports text or a PDF to a document the user creates through the system document picker,
 * optionally opening a share chooser and deleting the document afterwards. The two public writers
 * launch on the IO dispatcher, call createFile to obtain a uri, then pass the bytes to writeToUri.
 * createFile starts the picker through MainActivity.instance and polls the companion fields until
 * a uri or a pending result appears. Nothing in this class sets createdUri to a value or
 * resultPending to true, so another component must write them to end the wait.
 */
package app.export

import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nu.obtalix.RadonSniffer.MainActivity

class FileIOScoped {

    companion object{
        // Set when the document picker finished without delivering a uri
        @JvmField
        var resultPending = false
        // Uri delivered by the document picker
        @JvmField
        var createdUri: Uri? = null
        /**
         * Serializes createFile so only one picker request waits on the shared fields at a time.
         */
        @JvmField
        var creationInProgress = false

        suspend fun createFile(mimeType:String, fileName: String): Uri?{
            // A later caller polls every 10 ms until the current request clears the flag just
            // before returning.
            while (creationInProgress){
                delay(10)
            }
            creationInProgress = true
            // Cleared first so a uri or a cancel left over from an earlier request cannot end the
            // wait below at once.
            createdUri = null
            resultPending = false

            CoroutineScope(FileIoConstants.ioDispatcher).launch {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                resultPending = false
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = mimeType
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                // The picker result arrives asynchronously at the activity, not as a return value
                // here.
                MainActivity.instance.startActivityForResult(intent, 43, null)
            }

            // Ends on a delivered uri or on resultPending; in the latter case createdUri stays
            // null and null is returned.
            while (createdUri == null && !resultPending) {
                delay(5)
                Log.i(FileIoConstants.tag, "Created: Waiting to create $fileName")
            }

            Log.i(FileIoConstants.tag, "Created: $createdUri")

            // Cleared before returning so a caller blocked in the first loop can start its own
            // request.
            creationInProgress = false
            return createdUri
        }

        fun writeToUri(uri: Uri, dataToWrite: ByteArray, append: Boolean, shareAfterWrite: Boolean, deleteAfterWrite: Boolean, mimeType: String = "text/csv"){
            // "wa" opens the document for appending, "w" for writing.
            val mode = if (append) "wa" else "w"
            try {
                MainActivity.instance.contentResolver.openFileDescriptor(uri, mode).use {
                    // If no descriptor is returned, nothing is written, shared or deleted.
                    if (it!= null) {
                        FileOutputStream(it.fileDescriptor).use { fos ->
                            fos.write(dataToWrite)
                            fos.close()
                        }
                        if (shareAfterWrite){
                            val sendIntent = Intent(Intent.ACTION_SEND)
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "GammaGuard Export")
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            // Lets the app chosen in the chooser read the document through the
                            // uri.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            sendIntent.type = mimeType

                            MainActivity.instance.startActivity(Intent.createChooser(sendIntent, "Send File"))
                        }
                        if (deleteAfterWrite){
                            DocumentsContract.deleteDocument(MainActivity.instance.contentResolver, uri)
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                // Failures are only printed, and the caller gets no signal.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        fun writeTextFile_SDCard(fileName: String, text: String, append: Boolean, shareAfterWrite: Boolean, deleteAfterWrite: Boolean){
            CoroutineScope(FileIoConstants.ioDispatcher).launch {
                val theUri = createFile("text/csv", fileName)
                if(theUri != null) {
                    // Kotlin encodes the text as UTF-8 here.
                    val bytes = text.toByteArray()
                    writeToUri(theUri, bytes, append, shareAfterWrite, deleteAfterWrite)
                }
            }
        }

        fun writePDF_SDCard(fileName: String, pdfDocument: PdfDocument, shareAfterWrite: Boolean, deleteAfterWrite: Boolean){
            CoroutineScope(FileIoConstants.ioDispatcher).launch {
                val theUri = createFile("application/pdf", fileName)
                if(theUri != null){
                    val baos = ByteArrayOutputStream()
                    // The whole PDF is buffered in memory before writing.
                    pdfDocument.writeTo(baos)
                    baos.toByteArray()
                    writeToUri(theUri, baos.toByteArray(), false, shareAfterWrite, deleteAfterWrite, "application/pdf")
                }
                // Closed whether or not a uri was obtained, so the caller must not use the
                // document afterwards.
                pdfDocument.close()
            }
        }

    }



}
