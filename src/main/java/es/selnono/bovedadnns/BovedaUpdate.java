/*
 * Capacitor plugin that lets the web layer read the installed version, fetch the published update
 * manifest, and download an update package and hand it to the system installer. Both network
 * methods run on a new thread and answer later through the PluginCall with a resolve or a reject.
 * instalar takes a url and sha256 from the caller, such as the apk and sha256 fields that
 * comprobar returns. Both downloads go through bajar, which caps their size. A package reaches the
 * installer only after its SHA-256 matches and porQueNoEsNuestro finds the same package name, the
 * same signing certificates and a versionCode no lower than the installed one.
 */
package es.selnono.bovedadnns;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// Actualizador de la Bóveda: se pregunta al servidor, se baja el
// paquete, se comprueban DOS candados y solo entonces se abre el
// instalador.
//
//  1. La huella SHA-256 del paquete publicada en el manifiesto.
//  2. La firma de verdad: el APK que baja DEBE ser del mismo paquete y
//     estar firmado con la misma clave que la app instalada. Y un código
//     de versión menor se rechaza.
@CapacitorPlugin(name = "BovedaUpdate")
public class BovedaUpdate extends Plugin {

    /**
     * Shared prefix for the manifest URL and for every package URL that instalar accepts; because
     * it ends in a slash, the startsWith check pins the directory and not just the host.
     */
    private static final String ORIGEN =
            "https://descargas.acme.example/boveda/android/";

    @PluginMethod
    public void version(PluginCall call) {
        // Reads versionName and versionCode of this app's own package from the PackageManager; a
        // failed lookup becomes a reject carrying the exception message.
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject out = new JSObject();
            out.put("version", pi.versionName);
            out.put("versionCode", pi.versionCode);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // Pregunta al servidor por la última versión publicada y devuelve sus datos.
    @PluginMethod
    public void comprobar(PluginCall call) {
        // The HTTP request runs on a new thread, which then resolves or rejects the call itself.
        new Thread(() -> {
            try {
                // The manifest is capped at 256 * 1024 = 262144 bytes; a larger body makes bajar
                // throw, and the call rejects.
                byte[] m = bajar(ORIGEN + "latest.json", 256 * 1024);
                JSONObject j =
                        new JSONObject(new String(m, "UTF-8"));
                String version = j.optString("version", "");
                // Only three dot-separated numbers pass, e.g. "1.4.2"; "1.4", "v1.4.2" or a
                // missing field (default "") rejects the whole call.
                if (!version.matches("\\d+\\.\\d+\\.\\d+")) {
                    throw new Exception("El servidor no anuncia una versión válida");
                }
                JSObject out = new JSObject();
                out.put("version", version);
                // Missing optional fields fall back to 0 or an empty string instead of failing.
                out.put("versionCode", j.optInt("versionCode", 0));
                out.put("apk", j.optString("apk", ""));
                // Lowercased so it matches the lowercase hex produced by hex() when instalar
                // compares hashes.
                out.put("sha256", j.optString("sha256", "").toLowerCase());
                // lo que pasó en esta versión
                out.put("notas", recorta(j.optString("notas", "")));
                // notas_i18n is optional; when it is absent or not an object, notasEn is an empty
                // string.
                JSONObject notasI18n = j.optJSONObject("notas_i18n");
                out.put("notasEn", recorta(
                        notasI18n == null ? "" : notasI18n.optString("en", "")));
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "No se ha podido consultar");
            }
        }).start();
    }

    // Descarga el paquete, comprueba sus dos candados y abre el instalador.
    @PluginMethod
    public void instalar(PluginCall call) {
        String apk = call.getString("url");
        String esperado = call.getString("sha256");
        // Checked on the calling thread, so a bad request is rejected before any download starts.
        if (apk == null || esperado == null) {
            call.reject("Faltan datos del paquete.");
            return;
        }
        // Esta puerta solo acepta cosas de nuestro servidor.
        if (!apk.startsWith(ORIGEN) || apk.contains("..")) {
            // Reached when the URL lies outside ORIGEN or contains "..", which could climb out of
            // that directory once the path is resolved.
            call.reject("Ese paquete no viene del servidor de ACME; no se descarga.");
            return;
        }
        new Thread(() -> {
            // Fixed name in the app cache dir, so each run overwrites the previous download.
            File destino = new File(getContext().getCacheDir(),
                    "bovedadnns-update.apk");
            try {
                // Cap of 400L * 1024 * 1024 = 419430400 bytes; the long literal keeps the product
                // in long arithmetic.
                byte[] m = bajar(apk, 400L * 1024 * 1024);
                // The bytes go to disk before the checks because porQueNoEsNuestro reads the
                // package from a file path.
                try (OutputStream os = new FileOutputStream(destino)) {
                    os.write(m);
                }
                // The hash of the downloaded bytes is compared against the expected value after
                // lowercasing it; on a mismatch the file is deleted and nothing is installed.
                String real = hex(MessageDigest.getInstance("SHA-256").digest(m));
                if (!real.equals(esperado.toLowerCase())) {
                    destino.delete();
                    call.reject("La huella del paquete descargado no cuadra: se ha descartado.");
                    return;
                }
                // null means every package rule passed; any other value is the reason passed to
                // reject.
                String negativa = porQueNoEsNuestro(destino);
                if (negativa != null) {
                    destino.delete();
                    call.reject(negativa);
                    return;
                }
                // The authority must match a FileProvider with that name declared for the app, or
                // getUriForFile throws and the catch rejects.
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", destino);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(uri);
                // The READ grant lets the installer open the content URI; NEW_TASK is needed to
                // start an activity from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                // The call resolves as soon as the installer screen is started; the outcome of the
                // installation itself is not reported.
                getContext().startActivity(intent);
                JSObject out = new JSObject();
                out.put("lanzado", true);
                // El paquete queda en la caché.
                call.resolve(out);
            } catch (Exception e) {
                // Any exception, including a failed download or a missing digest algorithm,
                // removes the file before rejecting.
                destino.delete();
                call.reject(e.getMessage() != null ? e.getMessage()
                        : "No se pudo descargar la actualización.");
            }
        }).start();
    }

    // --- helpers ---

    // Limita el texto a 4000 caracteres.
    private static String recorta(String s) {
        // Cuts at 4000 UTF-16 chars; shorter strings are returned unchanged.
        return s.length() > 4000 ? s.substring(0, 4000) : s;
    }

    // Descarga https con tope de tamaño y comprobación de estado. Quien
    // llama decide el tope (latest.json es pequeño, el paquete no).
    private static byte[] bajar(String url, long maxBytes) throws Exception {
        // Plain http is refused before any connection opens, so both callers fetch over https
        // only.
        if (!url.startsWith("https://")) throw new Exception("Solo https");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20_000);
        c.setReadTimeout(60_000);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("El servidor respondió " + c.getResponseCode() + ".");
            }
            try (InputStream in = c.getInputStream()) {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[16 * 1024];
                    long total = 0;
                    int n;
                    // Bytes are counted before they are written, so a body of maxBytes + 1 throws
                    // without buffering the excess chunk; the loop ends when read returns -1.
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        if (total > maxBytes) throw new Exception("Descarga demasiado grande");
                        bos.write(buf, 0, n);
                    }
                    return bos.toByteArray();
                }
            }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            c.disconnect();
        }
    }

    // El candado real: mismo paquete, MISMA firma (huellas SHA-256 de los
    // certificados, las dos ordenadas para comparar listas sin lío de
    // orden) y versión que avanza.
    private String porQueNoEsNuestro(File apk) throws Exception {
        PackageManager pm = getContext().getPackageManager();
        // From Android 9 (API 28) both flags are requested, so signingInfo is filled and
        // signatures stays available as a fallback in certificados.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo entrante = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when it cannot parse the file.
        if (entrante == null) return "El fichero descargado no es un paquete de Android válido.";
        PackageInfo actual = pm.getPackageInfo(getContext().getPackageName(), flags);
        // The package name is checked before the signatures, so a package for another app is
        // refused with its own message.
        if (!getContext().getPackageName().equals(entrante.packageName)) {
            return "Ese paquete es de otra aplicación; no se instala.";
        }
        List<String> firmaEntrante = certificados(entrante);
        List<String> firmaActual = certificados(actual);
        // An empty list on either side refuses, instead of letting two empty lists compare equal.
        if (firmaEntrante.isEmpty()) return "No se ha podido leer la firma del paquete descargado; no se instala.";
        if (firmaActual.isEmpty()) return "No se ha podido leer la firma de la app instalada; no se instala.";
        // Both lists are sorted hex digests, so equality needs the same certificates in any order;
        // one extra or missing signer fails.
        if (!firmaEntrante.equals(firmaActual)) {
            return "El paquete descargado está firmado con otra clave: NO es de ACME. Se ha borrado.";
        }
        // An equal versionCode passes; only a strictly lower one is refused, e.g. installed 12 and
        // incoming 11.
        if (entrante.versionCode < actual.versionCode) {
            return "Ese paquete es más viejo que el instalado; no se instala.";
        }
        return null;
    }

    // Huellas SHA-256 (en hex) de todos los certificados de firma.
    private static List<String> certificados(PackageInfo pi) throws Exception {
        Signature[] firmas = null;
        // getApkContentsSigners gives the current signers; if signingInfo is absent or yields
        // none, the older signatures array is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            firmas = pi.signingInfo.getApkContentsSigners();
        }
        if (firmas == null || firmas.length == 0) firmas = pi.signatures;
        List<String> out = new ArrayList<>();
        // No signatures at all gives an empty list, which the caller treats as unreadable.
        if (firmas == null) return out;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // digest() resets the MessageDigest after each call, so one instance serves every
        // certificate.
        for (Signature s : firmas) out.add(hex(md.digest(s.toByteArray())));
        Collections.sort(out);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes exactly two lowercase hex digits because %02x formats a Byte as
        // unsigned, e.g. -1 gives "ff"; a 32-byte SHA-256 digest yields 64 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
