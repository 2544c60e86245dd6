package com.dorrotec.khdays358.setup

import java.util.concurrent.CancellationException

/** Signals that setup was cancelled. */
internal class SetupCancelledException : CancellationException("Cancelled.")
