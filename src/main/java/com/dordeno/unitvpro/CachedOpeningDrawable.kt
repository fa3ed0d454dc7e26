/*
 * Loads the cached panel logo file for panelLogoUrl and decodes it through the activity. A missing
 * file or any exception during lookup or decoding yields null.
 */
package com.dordeno.unitvpro

import android.graphics.drawable.Drawable

                    internal class CachedOpeningDrawable(
                        private val activity: LoginActivity,
                        private val panelLogoUrl: String,
                    ) {
                        suspend fun load(): Drawable? = runCatching {
                            PanelLogoCache.file(
                                activity.applicationContext,
                                panelLogoUrl,
                            )?.let(activity::decodeOpeningLogoDrawable)
                        }.getOrNull()
                    }
