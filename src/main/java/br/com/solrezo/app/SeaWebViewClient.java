/*
 * Answers HTTP authentication challenges raised inside the Capacitor WebView.
 * onReceivedHttpAuthRequest replays a username and password kept in private SharedPreferences
 * under a host-and-realm key, or else calls perguntar, which asks the operator through a dialog,
 * saves the answer and proceeds. ultimaTentativa ties the calls together: it is set on every
 * proceed and cleared by onPageFinished, so a repeated challenge before the page finishes counts
 * as a rejection.
 */
package br.com.solrezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Intercepta o pedido de autenticação do servidor DENTRO do WebView:
 * usa usuário/senha salvos; se não houver (ou forem errados), pergunta
 * ao operador e guarda por host+realm.
 */
public class SeaWebViewClient extends BridgeWebViewClient {

    private static final String PREFS = "sea_acesso";
    private final Activity activity;
    private String ultimaTentativa = null;

    public SeaWebViewClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // For host "h" and realm "r" the key is "h|r", and the pair is stored under "h|r|u" and
        // "h|r|s".
        String chave = host + "|" + realm;
        String usuario = prefs.getString(chave + "|u", null);
        String senha = prefs.getString(chave + "|s", null);

        // A second challenge for the same key before onPageFinished means the server rejected the
        // credentials that were just sent.
        boolean jaTentou = chave.equals(ultimaTentativa);
        // Saved credentials are replayed only once per key. If useHttpAuthUsernamePassword is
        // false, the stored pair is kept but the dialog still opens.
        if (usuario != null && senha != null && !jaTentou && handler.useHttpAuthUsernamePassword()) {
            ultimaTentativa = chave;
            handler.proceed(usuario, senha);
            return;
        }

        if (jaTentou) {
            // A última tentativa para esta chave falhou: descarta e pergunta
            prefs.edit().remove(chave + "|u").remove(chave + "|s").apply();
        }
        perguntar(handler, prefs, chave, jaTentou);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Página terminou de carregar: libera nova tentativa de autenticação
        ultimaTentativa = null;
    }

    /**
     * Posts the dialog to the UI thread. The falhou flag only adds the rejection notice to the
     * message.
     */
    private void perguntar(HttpAuthHandler handler, SharedPreferences prefs, String chave, boolean falhou) {
        activity.runOnUiThread(() -> {
            // Converts 20 dp to pixels: at density 2.0 this gives 40 px of side padding and 20 px
            // at the top.
            int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad / 2, pad, 0);

            EditText campoUsuario = new EditText(activity);
            campoUsuario.setHint("Usuário");
            campoUsuario.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            EditText campoSenha = new EditText(activity);
            campoSenha.setHint("Senha");
            campoSenha.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(campoUsuario);
            layout.addView(campoSenha);

            String msg = (falhou ? "Usuário ou senha incorretos. " : "")
                    + "Digite o usuário e a senha de acesso do ambiente de testes Sea Shipping.";

            // The dialog is not cancelable, so the operator must pick a button. Cancelar ends the
            // challenge through handler.cancel().
            new AlertDialog.Builder(activity)
                    .setTitle("Acesso à Homologa")
                    .setMessage(msg)
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton("Cancelar", (d, w) -> handler.cancel())
                    .setPositiveButton("Entrar", (d, w) -> {
                        String usuario = campoUsuario.getText().toString();
                        String senha = campoSenha.getText().toString();
                        // Input is saved exactly as typed, empty strings included, before
                        // proceeding. If the server rejects it, the next challenge sets jaTentou
                        // and removes the pair.
                        prefs.edit().putString(chave + "|u", usuario).putString(chave + "|s", senha).apply();
                        ultimaTentativa = chave;
                        handler.proceed(usuario, senha);
                    })
                    .show();
        });
    }
}
