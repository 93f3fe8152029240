/*
 * Tests the SFTP browser against an SSH server on this machine, writing test files straight into
 * /home/lro so the listing has known content. browseAndTransfer builds a uniquely named folder,
 * connects, navigates in and out, downloads, uploads a picked file and cancels a large download,
 * and the folder is removed in finally whatever happens. connectionFailed points a profile at a
 * port with no listener to reach the error states.
 */
package link.lro.terminal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import kotlin.random.Random
import link.lro.agent.appRule
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(LroTestRunner::class)
class SftpTest {
    @get:Rule
    val rule = appRule()

    private fun open(name: String) = rule.onNodeWithText(name).performClick()

    /** Job 7: list home, enter a folder and go up, download to Downloads, upload a picked file, cancel a download. */
    @Test
    fun browseAndTransfer() {
        // The nanoTime suffix gives each run its own folder name, so leftovers from earlier runs
        // do not collide.
        val tag = "t2f${System.nanoTime()}"
        val dir = File("/home/lro/$tag")
        // 70,000 random bytes give a file whose downloaded copy can be compared byte for byte.
        val bytes = Random.nextBytes(70_000)
        File(dir, "sub").mkdirs()
        File(dir, "$tag.bin").writeBytes(bytes)
        // setLength makes a file of 1 shl 30 bytes, that is 1 GiB, without writing its content,
        // big enough for its download to be seen in progress and cancelled.
        RandomAccessFile(File(dir, "big.bin"), "rw").use { it.setLength(1L shl 30) }
        // chown gives the folder to the lro user so the SSH login can read and write it; waitFor
        // holds the test until the ownership change has finished.
        ProcessBuilder("chown", "-R", "lro:lro", dir.path).start().waitFor()
        try {
            rule.sshConnect()
            rule.sshTapCd(R.string.term_browse_files_cd)
            rule.sshAwait("/home/lro")
            // The home listing may be longer than the screen, so it is scrolled until the folder's
            // node exists.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(tag))
            open(tag)
            rule.sshAwait("big.bin")
            open("sub")
            rule.sshAwait(rule.str(R.string.file_empty))
            // The header shows the full remote path of the opened subfolder.
            rule.onNodeWithText("${dir.path}/sub").assertExists()
            rule.sshTap(R.string.file_up)
            rule.sshAwait("$tag.bin")

            open("$tag.bin")
            rule.sshTap(R.string.file_download)
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            rule.sshAwait(rule.str(R.string.file_saved_to, File(downloads, "$tag.bin").path))
            assertArrayEquals(bytes, File(downloads, "$tag.bin").readBytes())

            // The upload holds the reversed bytes, so it differs from the downloaded file and a
            // mix-up would fail the comparison.
            val picked = File(rule.activity.cacheDir, "up-$tag").apply { writeBytes(bytes.reversedArray()) }
            rule.sshTapCd(R.string.file_upload_cd)
            val shadow = shadowOf(rule.activity)
            val request = shadow.nextStartedActivityForResult.intent
            // Answering the recorded picker request with RESULT_OK and a file URI hands the picked
            // file to the activity, on the UI thread.
            rule.runOnUiThread { shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
            rule.sshTap(R.string.file_upload)
            rule.sshAwait(rule.str(R.string.file_uploaded, picked.name))
            // substring false needs an exact match, so the uploaded message, which also contains
            // the name, does not end this wait; only the listing entry does.
            rule.sshAwait(picked.name, substring = false)
            assertArrayEquals(picked.readBytes(), File(dir, picked.name).readBytes())

            open("big.bin")
            rule.sshTap(R.string.file_download)
            rule.sshAwait(rule.str(R.string.file_downloading, "big.bin"))
            rule.sshTap(R.string.file_cancel)
            rule.sshAwait(rule.str(R.string.file_download_cancelled))
            // A cancelled download must leave no partial file in Downloads.
            assertFalse(File(downloads, "big.bin").exists())
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Job 7 error: a profile that cannot connect shows Reconnect in the terminal and file_connection_failed in the browser. */
    @Test
    fun connectionFailed() {
        // ServerSocket(0) takes a free port and closes it at once, so a connection to that port is
        // refused.
        rule.sshConnect(Host.sshProfile().copy(port = ServerSocket(0).use { it.localPort }))
        rule.sshAwait(rule.str(R.string.term_reconnect))
        rule.sshTapCd(R.string.term_browse_files_cd)
        rule.sshAwait(rule.str(R.string.file_connection_failed))
    }
}
