package com.taldatix.panelsync.provider;

import com.taldatix.panelsync.Diagnostics;

import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;

/**
 * The diagnostics provider.
 *
 */
public class DiagnosticsProvider implements Provider {

    private Diagnostics diagnostics;

    @Override
    public void init(ProviderContext providerContext) {
        // Until init has run, getDiagnostics returns null; afterwards it returns the instance
        // obtained for this context.
        this.diagnostics = Diagnostics.getInstance(providerContext.getContext());
    }

    public Diagnostics getDiagnostics() {
        return this.diagnostics;
    }
}
