/*
 * An internal IOException subtype with one fixed message and no constructor arguments.
 */
package com.dordeno.unitvpro

import java.io.IOException

internal class PanelConfigRateLimitException : IOException("panel_config_rate_limited")
