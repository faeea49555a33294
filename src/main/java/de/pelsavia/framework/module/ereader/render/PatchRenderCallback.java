/*
 * Told when a patch has rendered, with a Throwable, and when memory should be cleared.
 */
package de.pelsavia.framework.module.ereader.render;

import de.pelsavia.framework.module.ereader.data.PatchData;

public interface PatchRenderCallback {
    void onPatchRendered(PatchData data, Throwable exception);

    void onShouldClearMemory();
}
