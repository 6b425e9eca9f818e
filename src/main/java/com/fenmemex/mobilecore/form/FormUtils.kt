/*
 * Declares FormUtils as an empty class with no members.
 */
package com.fenmemex.mobilecore.form

class FormUtils
