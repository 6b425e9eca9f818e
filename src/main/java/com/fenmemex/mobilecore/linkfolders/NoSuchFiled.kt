/*
 * Sentinel field that find returns when no form item matches.
 */
package com.fenmemex.mobilecore.linkfolders

import com.fenmemex.mobilecore.form.fields.Field

internal object NoSuchFiled : Field("", 0, "", "")
