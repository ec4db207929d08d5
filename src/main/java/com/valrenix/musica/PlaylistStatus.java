package com.valrenix.musica;

/**
 * What PlaylistManagerService last did with the shared playlist; stored by name in preferences.
 */
enum PlaylistStatus {
  /**
   * Stored by name, so renaming a constant leaves earlier saved values unmatched.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
