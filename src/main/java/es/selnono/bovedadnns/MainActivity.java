package es.selnono.bovedadnns;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registro manual del plugin del actualizador
        registerPlugin(BovedaUpdate.class);
        // This must follow registerPlugin, because the bridge is built here and only plugins
        // registered beforehand are loaded.
        super.onCreate(savedInstanceState);
        // Capturas de pantalla: las bloqueamos SALVO en build de debug.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // FLAG_SECURE also blanks the window in the recent-apps thumbnail.
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }
        // Al arrancar, borramos todas las fotos de la cámara que queden en
        // la carpeta de fotos de la app.
        borrarFotosDeCamara(0);
    }

    /**
     * The threshold is 5 × 60 × 1000 = 300,000 ms, so photos taken in the last five minutes
     * survive a trip to the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Al ir a segundo plano, las que tengan al menos 5 min.
        borrarFotosDeCamara(5 * 60 * 1000L);
    }

    // Borra los .jpg de la carpeta de fotos de la cámara. Solo toca los
    // que lleven al menos `edadMinima` ms sin modificarse. Cualquier fallo
    // se traga: una foto que no puede borrarse se quedará hasta la
    // siguiente pasada.
    private void borrarFotosDeCamara(long edadMinima) {
        try {
            // This is null when external storage is unavailable, and listFiles is null if the
            // folder does not exist.
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File[] fotos = dir != null ? dir.listFiles() : null;
            if (fotos == null) return;
            for (File f : fotos) {
                // A file whose modification time lies in the future gives a negative age and is
                // kept, even with edadMinima 0.
                if (f.isFile() && f.getName().endsWith(".jpg")
                        && (System.currentTimeMillis() - f.lastModified()) >= edadMinima) {
                    f.delete();
                }
            }
        } catch (Exception ignorar) {}
    }
}
