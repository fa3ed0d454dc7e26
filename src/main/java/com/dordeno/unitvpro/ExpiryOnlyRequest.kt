/*
 * Declares an empty class with no properties, methods or state.
 */
package com.dordeno.unitvpro

class ExpiryOnlyRequest
