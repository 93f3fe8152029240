package link.lro.host

import link.lro.stub.FakeAndroidKeyStore
import link.lro.stub.LroServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric as the app's host, with the stand-ins a device and the network would give: the Android
 * Keystore provider and the LRO server (started before the app, its URL handed on as `lro.gateway.url`).
 * This package and LroServer stay outside the sandbox, so tests and host share one server.
 */
class LroTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Reading the lazy server here starts it, and installs the keystore provider, before
     * Robolectric boots any app. That sets lro.gateway.url before the app reads it.
     */
    init {
        StandIns.server
    }

    /**
     * LroServer is loaded outside the sandbox's loader, so every test class sees the same class
     * and the same single instance.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("link.lro.host")
            .doNotAcquirePackage("link.lro.stub.LroServer")
            .build()
}

object StandIns {
    val server: LroServer by lazy {
        FakeAndroidKeyStore.install()
        LroServer().also { System.setProperty("lro.gateway.url", it.start()) }
    }
}
