package xyz.allevel.sms;

import android.app.Application;

/** Aplicação: aponta a API para o servidor configurado em app_url. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Api.base = getString(R.string.app_url);
    }
}
