/*
 * Supplies the base provider with two constant strings, this class's qualified name and an
 * entrypoint name, through two overridden getters.
 */
package com.talnetec.sao_launcher;

import provider.EntrypointContentProvider;

public final class ZetaContentProvider extends EntrypointContentProvider {
    /**
     * Hard-coded copy of this class's package and name, so it will not follow a rename or move.
     */
    private final String className = "com.talnetec.sao_launcher.ZetaContentProvider";
    private final String entrypoint = "zetaContentProviderEntrypoint";

    @Override
    public String getProviderClassName() {
        return className;
    }

    @Override
    public String getEntrypointName() {
        return entrypoint;
    }
}
