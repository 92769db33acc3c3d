// Stands in for the publicly trusted TLS certificate of the real MQTT endpoint (presence and the
// notification clients always dial wss://): a self-signed certificate for 127.0.0.1/localhost,
// and a JVM-wide trust setting that accepts it.
//
// Requirement: call StubTls.installDefault() BEFORE any TLS client is created in the JVM (OkHttp
// client, Paho, HttpsURLConnection, SSLContext.getDefault()). The JVM caches its default
// SSLContext/SSLSocketFactory on first use, and Paho uses that default.
package ai.alo.stubs

import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StubTls(val certificate: HeldCertificate = newCertificate()) {
    /** Server side: what the TLS servers present. */
    val serverSocketFactory: SSLSocketFactory =
        HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()

    /** Writes a PKCS12 trust store holding this certificate plus the JDK's default CAs. */
    fun writeTrustStore(file: File, password: String): File {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        defaultTrustManager().acceptedIssuers.forEachIndexed { i, ca -> store.setCertificateEntry("ca$i", ca) }
        store.setCertificateEntry("alo-stub", certificate.certificate)
        file.outputStream().use { store.store(it, password.toCharArray()) }
        return file
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "alo-stub"

        fun newCertificate(): HeldCertificate = HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .duration(30, TimeUnit.DAYS)
            .build()

        private fun defaultTrustManager(): X509TrustManager =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

        @Volatile private var installed: StubTls? = null

        /**
         * Makes this JVM trust one process-wide stub certificate (created on the first call, reused
         * after): writes a trust store file, points javax.net.ssl.trustStore* at it and installs a
         * matching default SSLContext. Must run before any TLS client is created (see top).
         */
        @Synchronized
        fun installDefault(): StubTls = installed ?: StubTls().also { tls ->
            val file = File.createTempFile("alo-stub-truststore", ".p12").apply { deleteOnExit() }
            tls.writeTrustStore(file, TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(KeyStore.getInstance("PKCS12").apply {
                file.inputStream().use { load(it, TRUST_STORE_PASSWORD.toCharArray()) }
            })
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
            installed = tls
        }
    }
}
