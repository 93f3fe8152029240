package link.lro.terminal

import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(LroTestRunner::class)
class ExportImportTest {
    /** Job 10: export then import restores profiles with secrets; wrong passphrase or foreign bytes fail; backup-pass export. */
    @Test
    fun exportImport() {
        val vm = TerminalViewModel(RuntimeEnvironment.getApplication())
        val a = Host.sshProfile("pw-a")
        val b = a.copy(id = "b", authType = AuthType.KEY, password = null, privateKey = "KEY", passphrase = "kp")
        vm.saveProfile(a)
        vm.saveProfile(b)
        val bytes = vm.exportBytes("pass")
        vm.deleteProfile(a.id)
        vm.deleteProfile(b.id)
        assertTrue(vm.importBytes(bytes, "wrong").isFailure)
        assertTrue(vm.importBytes(ByteArray(64) { 7 }, "pass").isFailure)
        assertTrue(vm.profiles.value.isEmpty())
        assertEquals(2, vm.importBytes(bytes, "pass").getOrThrow())
        assertEquals(listOf(a, b), vm.profiles.value)
        vm.enableBackup("bk")
        assertEquals(2, vm.importBytes(vm.exportBytesWithBackupPass(), "bk").getOrThrow())
        assertEquals(listOf(a, b), vm.profiles.value)
    }
}
