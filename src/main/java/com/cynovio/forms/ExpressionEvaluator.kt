/*
 * Evaluates an expression string against a map of field values in two stages: tokenize splits the
 * text into string tokens, then a recursive-descent parser walks them and computes values
 * directly, without building a tree. Precedence from loosest to tightest is or, and, equality,
 * comparison, addition, multiplication, unary, primary. The token list and cursor live in instance
 * fields that evaluate resets on every call, so concurrent calls on one instance would interfere.
 * Arithmetic always yields Double, and any exception during parsing turns the whole result into
 * null.
 */
package com.cynovio.forms

/**
 * Evaluates form expressions.
 * Supports: ${field-name} references, a few functions, arithmetic, comparison and logic.
 */
class ExpressionEvaluator(private val values: Map<String, Any?>) {

    fun evaluate(expression: String?): Any? {
        if (expression.isNullOrBlank()) return null
        return try {
            val tokens = tokenize(expression)
            parseExpression(tokens)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike toBool, a String counts only when it equals "true" ignoring case, so "yes" is false,
     * and a null result is false.
     */
    fun evaluateBoolean(expression: String?): Boolean {
        return when (val result = evaluate(expression)) {
            is Boolean -> result
            is Number -> result.toDouble() != 0.0
            is String -> result.lowercase() == "true"
            else -> false
        }
    }

    /**
     * Characters that match no rule are dropped silently, and an unterminated quote or ${ drops
     * only its opening character.
     */
    private fun tokenize(expression: String): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0

        while (i < expression.length) {
            val c = expression[i]
            when {
                c.isWhitespace() -> { i++ }
                c == '(' || c == ')' || c == ',' -> {
                    tokens.add(c.toString())
                    i++
                }
                // The token keeps its ${ and } and ends at the first }, so a field name cannot
                // contain }.
                c == '$' && i + 1 < expression.length && expression[i + 1] == '{' -> {
                    val end = expression.indexOf('}', i)
                    if (end != -1) {
                        tokens.add(expression.substring(i, end + 1))
                        i = end + 1
                    } else i++
                }
                // The token keeps its quotes and ends at the next matching quote, with no escape
                // handling.
                c == '\'' || c == '"' -> {
                    val end = expression.indexOf(c, i + 1)
                    if (end != -1) {
                        tokens.add(expression.substring(i, end + 1))
                        i = end + 1
                    } else i++
                }
                // '-' and '_' continue a word, so count-selected is one token, and so is a-b,
                // which is not a subtraction.
                c.isLetter() -> {
                    val start = i
                    while (i < expression.length && (expression[i].isLetterOrDigit() || expression[i] == '-' || expression[i] == '_')) i++
                    tokens.add(expression.substring(start, i))
                }
                // Digits and dots run together, so 1.2.3 becomes one token that parsePrimary
                // cannot parse and returns as the raw string.
                c.isDigit() || c == '.' -> {
                    val start = i
                    while (i < expression.length && (expression[i].isDigit() || expression[i] == '.')) i++
                    tokens.add(expression.substring(start, i))
                }
                else -> {
                    // Two-character operators come first so that >= is not split into > and =.
                    val ops = listOf(">=", "<=", "!=", "=", ">", "<", "+", "-", "*", "/")
                    var matched = false
                    for (op in ops) {
                        if (expression.startsWith(op, i)) {
                            tokens.add(op)
                            i += op.length
                            matched = true
                            break
                        }
                    }
                    if (!matched) i++
                }
            }
        }
        return tokens
    }

    private var pos = 0
    private var tokens: List<String> = emptyList()

    private fun parseExpression(tokens: List<String>): Any? {
        this.tokens = tokens
        pos = 0
        // Input made only of dropped characters, such as "#", ends here with null.
        if (this.tokens.isEmpty()) return null
        return parseLogicalOr()
    }

    private fun parseLogicalOr(): Any? {
        var left = parseLogicalAnd()
        while (match("or")) {
            val right = parseLogicalAnd()
            // Both operands are always parsed, even when left is already true, so the cursor moves
            // past the right operand.
            left = (toBool(left) || toBool(right))
        }
        return left
    }

    private fun parseLogicalAnd(): Any? {
        var left = parseEquality()
        while (match("and")) {
            val right = parseEquality()
            left = (toBool(left) && toBool(right))
        }
        return left
    }

    private fun parseEquality(): Any? {
        var left = parseComparison()
        while (match("=", "!=")) {
            // match has already advanced past the operator, so it sits at pos - 1.
            val op = tokens[pos - 1]
            val right = parseComparison()
            // With a number on either side both compare as numbers, so a field holding the string
            // "5" or the Int 5 equals the literal 5 (5.0); other values compare as they are.
            val ln = toNumber(left)
            val rn = toNumber(right)
            // Two strings compare as text, so "5" and "5.0" are unequal.
            val same = if ((left is Number || right is Number) && ln != null && rn != null) ln == rn else left == right
            left = if (op == "=") same else !same
        }
        return left
    }

    private fun parseComparison(): Any? {
        var left = parseAddition()
        while (match(">", ">=", "<", "<=")) {
            val op = tokens[pos - 1]
            val right = parseAddition()
            // Comparisons chain left to right: 1 < 2 < 3 becomes true < 3, which is 1.0 < 3.0 and
            // therefore true.
            left = compare(left, right, op)
        }
        return left
    }

    private fun parseAddition(): Any? {
        var left = parseMultiplication()
        while (match("+", "-")) {
            val op = tokens[pos - 1]
            val right = parseMultiplication()
            // + is numeric only, so 'a' + 'b' gives 0.0.
            left = if (op == "+") add(left, right) else subtract(left, right)
        }
        return left
    }

    private fun parseMultiplication(): Any? {
        var left = parseUnary()
        while (match("*", "/")) {
            val op = tokens[pos - 1]
            val right = parseUnary()
            left = if (op == "*") multiply(left, right) else divide(left, right)
        }
        return left
    }

    private fun parseUnary(): Any? {
        // not binds tighter than comparison and equality, so not ${a} = 1 is read as (not ${a}) =
        // 1.
        if (match("not")) return !toBool(parseUnary())
        // Non-numeric text negates to -0.0.
        if (match("-")) return -toDouble(parseUnary())
        return parsePrimary()
    }

    private fun parsePrimary(): Any? {
        if (match("(")) {
            val expr = parseLogicalOr()
            // consume skips nothing when ) is missing, so (1+2 still evaluates to 3.0.
            consume(")")
            return expr
        }

        val token = tokens[pos++]

        // Field reference
        if (token.startsWith("\${") && token.endsWith("}")) {
            // A field absent from values yields null.
            val fieldName = token.substring(2, token.length - 1)
            return values[fieldName]
        }

        // Function call
        if (pos < tokens.size && tokens[pos] == "(") {
            consume("(")
            val args = mutableListOf<Any?>()
            // Input ending right after "f(" throws here, and evaluate turns that into null.
            if (tokens[pos] != ")") {
                args.add(parseLogicalOr())
                while (match(",")) {
                    args.add(parseLogicalOr())
                }
            }
            consume(")")
            return callFunction(token, args)
        }

        // String literal
        if (token.startsWith("'") || token.startsWith("\"")) {
            return token.substring(1, token.length - 1)
        }

        // Boolean and null literals
        if (token == "true") return true
        if (token == "false") return false
        if (token == "null") return null

        // Number, otherwise the bare token
        return token.toDoubleOrNull() ?: token
    }

    private fun match(vararg types: String): Boolean {
        if (pos >= tokens.size) return false
        for (type in types) {
            // Keywords are matched case-insensitively, so AND and Or work.
            if (tokens[pos].lowercase() == type) {
                pos++
                return true
            }
        }
        return false
    }

    private fun consume(expected: String) {
        if (pos < tokens.size && tokens[pos] == expected) {
            pos++
        }
    }

    /**
     * Returns null for anything non-numeric, which lets parseEquality fall back to plain equality.
     */
    private fun toNumber(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    private fun toDouble(v: Any?): Double = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        is Boolean -> if (v) 1.0 else 0.0
        else -> 0.0
    }

    /**
     * Any non-empty string is true, including "false", and any non-null object is true.
     */
    private fun toBool(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty()
        else -> v != null
    }

    private fun add(a: Any?, b: Any?): Double = toDouble(a) + toDouble(b)
    private fun subtract(a: Any?, b: Any?): Double = toDouble(a) - toDouble(b)
    private fun multiply(a: Any?, b: Any?): Double = toDouble(a) * toDouble(b)
    /**
     * Division by zero gives Infinity or NaN instead of throwing.
     */
    private fun divide(a: Any?, b: Any?): Double = toDouble(a) / toDouble(b)

    /**
     * Non-numeric strings and null compare as 0.0.
     */
    private fun compare(a: Any?, b: Any?, op: String): Boolean {
        val da = toDouble(a)
        val db = toDouble(b)
        return when (op) {
            "<" -> da < db
            ">" -> da > db
            "<=" -> da <= db
            ">=" -> da >= db
            else -> false
        }
    }

    /**
     * Names are lowercased, so IF and if are the same function.
     */
    private fun callFunction(name: String, args: List<Any?>): Any? {
        return when (name.lowercase()) {
            "if" -> if (toBool(args.getOrNull(0))) args.getOrNull(1) else args.getOrNull(2)
            "count-selected" -> {
                // Counts space-separated non-empty codes, so "a  b" gives 2.0; a non-string
                // argument gives 0.0.
                val str = args.getOrNull(0)
                (str as? String)?.split(" ")?.count { it.isNotEmpty() }?.toDouble() ?: 0.0
            }
            "selected" -> {
                // A non-string first argument leaves the list empty, so the result is false.
                val str = args.getOrNull(0) as? String
                val list = str?.split(" ") ?: emptyList()
                // A number literal such as 2 (2.0) matches the option code "2".
                val wanted = args.getOrNull(1)
                // A null wanted never matches, because its toString here is null.
                list.any { it == wanted?.toString() || (wanted is Number && it.toDoubleOrNull() == wanted.toDouble()) }
            }
            else -> null
        }
    }
}
