package br.com.talnobex.zchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugin de áudio da chamada.
    registerPlugin(ZChatAudioPlugin.class);
    // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
    super.onCreate(savedInstanceState);

    // Downloads: o WebView não baixa nada por conta própria. Abre a URL do
    // download num app externo.
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      try {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The viewer app is started in its own task, outside the app's back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      } catch (ActivityNotFoundException ignored) {
        // Sem app capaz de abrir o arquivo — silencioso.
      }
    });
  }
}
