package com.taldatix.panelsync.application;

import androidx.annotation.NonNull;

import org.quanodor.appkit.ForegroundConfiguration;
import org.quanodor.appkit.spi.ForegroundConfigurationLoader;

/**
 * Each call returns a new configuration instance.
 */
public class ApplicationForegroundConfigurationLoader extends ForegroundConfigurationLoader {
    @NonNull
    @Override
    public ForegroundConfiguration getConfiguration() {
        return new ApplicationForegroundConfiguration();
    }
}
