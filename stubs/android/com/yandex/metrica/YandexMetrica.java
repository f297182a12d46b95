/*
 * Stand-in for the AppMetrica analytics SDK's YandexMetrica (an analytics service, not available
 * here): remembers its activation and sends nothing anywhere.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    private static YandexMetricaConfig activeConfig;
    private static boolean activityAutoTracking;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        activityAutoTracking = activeConfig != null;
    }
}
