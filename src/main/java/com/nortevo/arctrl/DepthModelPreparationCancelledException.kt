/*
 * Cancellation signal from throwIfCancelled; not an IOException, so never retried.
 */
package com.nortevo.arctrl

import java.util.concurrent.CancellationException

internal class DepthModelPreparationCancelledException : CancellationException("Depth model preparation cancelled")
