/*
 * Checks the text typed into a form field against the constraints in a field map and converts it
 * to a typed value. Each function first rejects null or blank input. It then checks the format and
 * then the min/max bounds, throwing a specific exception for the first rule broken. Bounds in the
 * map may be numbers or numeric strings. parseBoolInput and parseDropdown check only for
 * blankness.
 */
package com.tornevan.handheldamr.models

class TextInputParser {
    companion object {

        @Throws(InputEmptyException::class, InvalidFormatException::class, CharLengthLessThanMinException::class, CharLengthGreaterThanMaxException::class)
        fun parseStringInput(field: Map<String, Any>, input: String?):String {
            // The trim predicate treats spaces and control characters as blank, so input of only
            // spaces or tabs is empty. Later checks and the returned value use the untrimmed
            // input.
            if (input == null || input.trim { it <= ' ' }.isEmpty()){
                throw InputEmptyException();
            }

            if (field.containsKey("regex")) {
                val regex = field["regex"] as String

                // matches requires the whole input to fit the pattern, not just a part of it. The
                // field's example, if present, is carried in the exception.
                if (!regex.toRegex().matches(input)) {
                    if (field.containsKey("example")) {
                        throw InvalidFormatException(field["example"] as String);
                    } else {
                        throw InvalidFormatException();
                    }
                }
            }

            val minChars = field["min_length"]
            if (minChars != null) {
                val minCharsInt = when (minChars) {
                    is String -> minChars.toInt()
                    else -> (minChars as Number).toInt()
                }
                // Bounds are inclusive: with min_length 3, "abc" passes and "ab" throws. A string
                // bound that is not numeric throws NumberFormatException from here.
                if (minCharsInt > input.length) {
                    throw CharLengthLessThanMinException(minCharsInt)
                }
            }

            val maxChars = field["max_length"]
            if (maxChars != null) {
                val maxCharsInt = when (maxChars) {
                    is String -> maxChars.toInt()
                    else -> (maxChars as Number).toInt()
                }
                if (maxCharsInt < input.length) {
                    throw CharLengthGreaterThanMaxException(maxCharsInt);
                }
            }
            return input;

        }

        @Throws(InputEmptyException::class, InvalidFormatException::class, IntLessThanMinException::class, IntGreaterThanMaxException::class)
        fun parseIntInput(field: Map<String, Any>, input: String?): Int {
            if (input == null || input.trim { it <= ' ' }.isEmpty()){
                throw InputEmptyException();
            }

            val intValue: Int
            try {
                // Surrounding spaces, a decimal point or a value outside Int range all end in
                // InvalidFormatException. For example, " 5" and "5.0" both fail.
                intValue = input.toInt()
            } catch (e: NumberFormatException) {
                if (field.containsKey("example")) {
                    throw InvalidFormatException(field["example"] as String);
                } else {
                    throw InvalidFormatException();
                }
            }


            val min = field["min"]
            if (min != null) {
                val minInt = when (min) {
                    is String -> min.toInt()
                    else -> (min as Number).toInt()
                }
                // Example: with min 1 and max 10, both 1 and 10 pass, while 0 throws
                // IntLessThanMinException(1).
                if (minInt > intValue) {
                    throw IntLessThanMinException(minInt)
                }
            }

            val max = field["max"]
            if (max != null) {
                val maxInt = when (max) {
                    is String -> max.toInt()
                    else -> (max as Number).toInt()
                }
                if (maxInt < intValue) {
                    throw IntGreaterThanMaxException(maxInt);
                }
            }

            return intValue;
        }

        @Throws(InputEmptyException::class, InvalidFormatException::class, FloatLessThanMinException::class, FloatGreaterThanMaxException::class)
        fun parseFloatInput(field: Map<String, Any>, input: String?): Float {
            if (input == null || input.trim { it <= ' ' }.isEmpty()){
                throw InputEmptyException();
            }

            val floatValue: Float
            try {
                floatValue = input.toFloat()
            } catch (e: NumberFormatException) {
                if (field.containsKey("example")) {
                    throw InvalidFormatException(field["example"] as String);
                } else {
                    throw InvalidFormatException();
                }
            }

            val min = field["min"]
            if (min != null) {
                val minFloat = when (min) {
                    is String -> min.toFloat()
                    else -> (min as Number).toFloat()
                }
                if (minFloat > floatValue) {
                    throw FloatLessThanMinException(minFloat)
                }
            }

            val max = field["max"]
            if (max != null) {
                // Bounds are compared as Float, so a bound like 0.1 is first rounded to the
                // nearest Float.
                val maxFloat = when (max) {
                    is String -> max.toFloat()
                    else -> (max as Number).toFloat()
                }

                if (maxFloat < floatValue) {
                    throw FloatGreaterThanMaxException(maxFloat);
                }
            }

            return floatValue;

        }

        @Throws(InputEmptyException::class)
        fun parseBoolInput(field: Map<String, Any>, input: String?): Boolean {
            if (input == null || input.trim { it <= ' ' }.isEmpty()){
                throw InputEmptyException();
            }

            // Gives true only for "true" in any letter case. Any other non-blank text, such as
            // "yes" or "1", gives false rather than an error.
            return input.toBoolean();
        }

        @Throws(InputEmptyException::class)
        fun parseDropdown(field: Map<String, Any>, input: String?): String {
            if (input == null || input.trim { it <= ' ' }.isEmpty()){
                throw InputEmptyException();
            }

            // The input is returned as typed and is not checked against any options in field.
            return input;
        }
    }
}
