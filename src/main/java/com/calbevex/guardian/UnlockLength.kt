package com.calbevex.guardian

/**
 * Unlock code length mode: FIXED or VARIABLE.
 */
enum class UnlockLength { FIXED, VARIABLE }
