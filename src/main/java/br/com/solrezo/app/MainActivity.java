/*
 * Starts the Capacitor bridge activity, lets it draw behind the system bars, and installs
 * SeaWebViewClient so that HTTP auth challenges inside the WebView are answered with saved or
 * prompted credentials.
 */
package br.com.solrezo.app;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge: deixa o app desenhar atrás das barras do sistema
        EdgeToEdge.enable(this);

        // Trata Basic Auth dentro do WebView (credenciais guardadas por host+realm no SeaWebViewClient)
        if (getBridge() != null) {
            getBridge().setWebViewClient(new SeaWebViewClient(getBridge(), this));
        }
    }
}
