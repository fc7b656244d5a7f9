/*
 * Drives the BovedaUpdate plugin end to end. Each test posts a JSON message to the WebView's
 * "androidBridge" handler, as the page would, then pumps the main looper until the script
 * evaluated for that callback id carries the answer. Setup serves a temp folder over HTTPS and
 * starts the activity, and tests write latest.json or b.apk into that folder before calling. For
 * installs, the shadow package manager is primed with the installed app and with what the cached
 * download will read as, so each refusal (hash, package, signature, version) can be reached.
 */
package es.selnono.bovedadnns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.UpdateServer;

// Each call goes to the bridge as the page posts it, to the stand-in update server on this machine.
@RunWith(RobolectricTestRunner.class)
public class BovedaUpdateTest {
    /**
     * Every URL the accepting tests use is built on this prefix, and the plugin refuses to
     * download from other hosts or paths, as the refusal test shows.
     */
    private static final String ORIGEN = "https://descargas.acme.example/boveda/android/";
    /**
     * Signature given to the installed app in instalar; only a downloaded package carrying this
     * same one gets past the signature check.
     */
    private static final Signature NUESTRA = new Signature(new byte[] {1, 2, 3});

    private Path served;
    private HttpsServer server;
    private MainActivity activity;
    /**
     * Last callback id used; JUnit builds a fresh instance per test, so ids restart at 1 in every
     * test.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        // Files are written under boveda/android inside this folder, matching the path in ORIGEN,
        // so serve("b.apk", ...) answers at ORIGEN + "b.apk".
        served = Files.createTempDirectory("served");
        Files.createDirectories(served.resolve("boveda/android"));
        // The trust store path and password are handed to the server as its key store, so the
        // certificate it presents is one the JVM's default TLS client already trusts.
        server = UpdateServer.start(served, System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        activity = MainActivityTest.start().get();
    }

    @After
    public void tearDown() {
        // Frees port 443 for the server the next test starts.
        server.stop(0);
    }

    private void serve(String name, byte[] body) throws Exception {
        Files.write(served.resolve("boveda/android/" + name), body);
    }

    // Posts the call to the "androidBridge" handler and waits for the answer the page gets back.
    private JSONObject call(String method, String options) throws Exception {
        // Pre-increment makes the first id "1", and each call in a test gets a new one.
        String id = String.valueOf(++callbacks);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"BovedaUpdate\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Polls up to 1500 times with 20 ms sleeps, about 30 s, since the answer may arrive after
        // postMessage returns and only shows up once queued main-looper work has run.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is inspected, and it must name this call's id so an
            // earlier call's answer is not taken for this one.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer is the argument of a JavaScript call, so the text between the first
                // '(' and the last ')' is the JSON object: f({...}) gives {...}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No answer to " + method);
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        // Fails the test if the call succeeded, so callers only ever get the message of a real
        // refusal.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void versionIsTheManifests() throws Exception {
        JSONObject data = call("version", "{}").getJSONObject("data");
        assertEquals("1.0.0", data.getString("version"));
        assertEquals(1, data.getInt("versionCode"));
    }

    @Test
    public void comprobarReturnsTheLatestRelease() throws Exception {
        serve("latest.json", ("{\"version\":\"2.10.3\",\"versionCode\":12,\"apk\":\"" + ORIGEN + "b.apk\","
                + "\"sha256\":\"ABCDEF01\",\"notas\":\"Arreglos\",\"notas_i18n\":{\"en\":\"Fixes\"}}").getBytes());
        JSONObject data = call("comprobar", "{}").getJSONObject("data");
        assertEquals("2.10.3", data.getString("version"));
        assertEquals(12, data.getInt("versionCode"));
        assertEquals(ORIGEN + "b.apk", data.getString("apk"));
        // The uppercase hash in the manifest comes back lowercased.
        assertEquals("abcdef01", data.getString("sha256"));
        assertEquals("Arreglos", data.getString("notas"));
        // notas_i18n.en reaches the page as notasEn.
        assertEquals("Fixes", data.getString("notasEn"));
    }

    @Test
    public void comprobarRefusesABadVersionAMissingOrAnOversizedManifest() throws Exception {
        // Nothing is served yet, so the HTTP status shows up in the refusal message.
        assertEquals("El servidor respondió 404.", error("comprobar", "{}"));
        serve("latest.json", "{\"version\":\"2.10\"}".getBytes());
        // A two-part version such as 2.10 is refused, while the three-part 2.10.3 above is
        // accepted.
        assertEquals("El servidor no anuncia una versión válida", error("comprobar", "{}"));
        // 256 * 1024 + 1 zero bytes, one byte over 256 KiB: the size refusal is what's reported,
        // not the body failing to be JSON.
        serve("latest.json", new byte[256 * 1024 + 1]);
        assertEquals("Descarga demasiado grande", error("comprobar", "{}"));
    }

    // Plays what the device's package manager reads from the downloaded APK and from the installed app.
    private String instalar(byte[] apk, String sha256, String packageName, Signature firma, int versionCode)
            throws Exception {
        // The body is served as b.apk, the file the returned options point at.
        serve("b.apk", apk);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo installed = pm.getInternalMutablePackageInfo("es.selnono.bovedadnns");
        // Installed app gets signature NUESTRA and versionCode 5, the baseline incoming packages
        // are compared with: 5 passes, 4 is refused.
        installed.signatures = new Signature[] {NUESTRA};
        installed.versionCode = 5;
        PackageInfo entrante = new PackageInfo();
        entrante.packageName = packageName;
        entrante.signatures = new Signature[] {firma};
        entrante.versionCode = versionCode;
        // Registered against the cache path, so it only takes effect if the plugin saves the
        // download as cached() before reading it.
        pm.setPackageArchiveInfo(cached().getAbsolutePath(), entrante);
        return "{\"url\":\"" + ORIGEN + "b.apk\",\"sha256\":\"" + sha256 + "\"}";
    }

    // A refusal after the download: its message, once the cached package is checked to be gone.
    private String discarded(String options) throws Exception {
        String message = error("instalar", options);
        // Every refusal after the download must delete the cached file.
        assertFalse(cached().exists());
        return message;
    }

    private File cached() {
        // Fixed name in the app's cache dir, the same file the installer intent points at through
        // the file provider.
        return new File(activity.getCacheDir(), "bovedadnns-update.apk");
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Uppercase hex; the accepting test sends it unchanged, so the plugin has to match the
        // hash regardless of case.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02X", x));
        return s.toString();
    }

    @Test
    public void instalarStartsTheInstallerForAVerifiedPackage() throws Exception {
        byte[] apk = "paquete 2.10.3".getBytes();
        // versionCode 5 equals the installed one and is still launched, so an equal version is not
        // refused.
        JSONObject answer = call("instalar", instalar(apk, sha256(apk), "es.selnono.bovedadnns", NUESTRA, 5));
        assertTrue(answer.getJSONObject("data").getBoolean("lanzado"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The file is handed out as a content URI from the app's file provider, not as a file
        // path.
        assertEquals("content://es.selnono.bovedadnns.fileprovider/cache/bovedadnns-update.apk",
                intent.getData().toString());
        // Without this read grant the installer could not open that URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Kept after a launch, unlike after any refusal.
        assertTrue(cached().exists());
    }

    @Test
    public void instalarRefusesAnythingThatIsNotOurNewerPackage() throws Exception {
        // sha256 is missing from the options.
        assertEquals("Faltan datos del paquete.", error("instalar", "{\"url\":\"" + ORIGEN + "b.apk\"}"));
        String ajeno = "Ese paquete no viene del servidor de ACME; no se descarga.";
        assertEquals(ajeno, error("instalar", "{\"url\":\"https://otro.example/b.apk\",\"sha256\":\"00\"}"));
        // A ../ that would climb out of the prefix is refused too, not just other hosts.
        assertEquals(ajeno, error("instalar", "{\"url\":\"" + ORIGEN + "../b.apk\",\"sha256\":\"00\"}"));

        byte[] apk = "paquete".getBytes();
        String sha = sha256(apk);
        Signature otra = new Signature(new byte[] {9});
        assertEquals("La huella del paquete descargado no cuadra: se ha descartado.",
                discarded(instalar(apk, "00" + sha.substring(2), "es.selnono.bovedadnns", NUESTRA, 6)));
        assertEquals("Ese paquete es de otra aplicación; no se instala.",
                discarded(instalar(apk, sha, "es.otro", NUESTRA, 6)));
        assertEquals("El paquete descargado está firmado con otra clave: NO es de ACME. Se ha borrado.",
                discarded(instalar(apk, sha, "es.selnono.bovedadnns", otra, 6)));
        // versionCode 4 is below the installed 5.
        assertEquals("Ese paquete es más viejo que el instalado; no se instala.",
                discarded(instalar(apk, sha, "es.selnono.bovedadnns", NUESTRA, 4)));
    }
}
