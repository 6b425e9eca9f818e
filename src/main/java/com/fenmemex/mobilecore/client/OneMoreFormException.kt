/*
 * Carries a JSON string and a localized message that another transition is needed.
 */
package com.fenmemex.mobilecore.client

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp

class OneMoreFormException(val json: String) : JsonAnswerException("",
        RunningApp.getContext().getString(R.string.one_more_transition_is_needed),"")
