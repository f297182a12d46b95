/*
 * Stand-in for the AppMetrica analytics SDK's YandexMetricaConfig (an analytics service, not
 * available here): takes the API key the app configures and keeps nothing.
 */
package com.yandex.metrica;

public final class YandexMetricaConfig {

    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {

        Builder() {
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
