/*
 * An animation expression: the Molang text Blockbench stores in a keyframe value instead of a
 * number, such as "math.sin(q.anim_time * 90) * 10", compiled once into a tree and evaluated
 * against named variables. Covered: numbers, + - * /, unary minus and !, comparisons (1 or 0),
 * && and ||, the ternary a ? b : c, parentheses, the constant math.pi, the math functions listed in
 * call() (trigonometry in degrees, as Molang has it), and variables. A variable is written with a
 * Molang prefix (query., q., variable., v., temp., t., context., c.); the part after the prefix is
 * the name asked of Vars, so q.anim_time asks for "anim_time". Text is read without regard to case.
 * Choice the tree left open: multi-statement Molang (";" and "return") is not read; such text
 * fails to parse, and parse throws IllegalArgumentException for any text it cannot read.
 */
package com.lanvorio.decocraft.common.rig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

@FunctionalInterface
public interface Expr {

    /** Values of the variables an expression reads; an unknown name answers 0. */
    @FunctionalInterface
    interface Vars {
        float get(String name);
    }

    float eval(Vars vars);

    /** Compiles the text; throws IllegalArgumentException when it is not a readable expression. */
    static Expr parse(String text) {
        Parser p = new Parser(text.toLowerCase(Locale.ROOT));
        Expr e = p.ternary();
        p.skip();
        if (p.at < p.s.length()) throw p.fail();
        return e;
    }

    /** Recursive descent over the text, one precedence level per method. */
    final class Parser {
        private static final String[] PREFIXES = {"query.", "q.", "variable.", "v.", "temp.", "t.", "context.", "c."};
        private final String s;
        private int at;

        private Parser(String s) {
            this.s = s;
        }

        private Expr ternary() {
            Expr c = or();
            if (!eat("?")) return c;
            Expr a = ternary();
            if (!eat(":")) throw fail();
            Expr b = ternary();
            return v -> c.eval(v) != 0 ? a.eval(v) : b.eval(v);
        }

        private Expr or() {
            Expr l = and();
            while (eat("||")) {
                Expr a = l, b = and();
                l = v -> a.eval(v) != 0 || b.eval(v) != 0 ? 1 : 0;
            }
            return l;
        }

        private Expr and() {
            Expr l = compare();
            while (eat("&&")) {
                Expr a = l, b = compare();
                l = v -> a.eval(v) != 0 && b.eval(v) != 0 ? 1 : 0;
            }
            return l;
        }

        private Expr compare() {
            Expr a = sum();
            // Two-character operators are tried before their one-character prefixes.
            for (String op : new String[]{"<=", ">=", "==", "!=", "<", ">"}) {
                if (!eat(op)) continue;
                Expr b = sum();
                return switch (op) {
                    case "<=" -> v -> a.eval(v) <= b.eval(v) ? 1 : 0;
                    case ">=" -> v -> a.eval(v) >= b.eval(v) ? 1 : 0;
                    case "==" -> v -> a.eval(v) == b.eval(v) ? 1 : 0;
                    case "!=" -> v -> a.eval(v) != b.eval(v) ? 1 : 0;
                    case "<" -> v -> a.eval(v) < b.eval(v) ? 1 : 0;
                    default -> v -> a.eval(v) > b.eval(v) ? 1 : 0;
                };
            }
            return a;
        }

        private Expr sum() {
            Expr l = product();
            while (true) {
                Expr a = l;
                if (eat("+")) { Expr b = product(); l = v -> a.eval(v) + b.eval(v); }
                else if (eat("-")) { Expr b = product(); l = v -> a.eval(v) - b.eval(v); }
                else return l;
            }
        }

        private Expr product() {
            Expr l = unary();
            while (true) {
                Expr a = l;
                if (eat("*")) { Expr b = unary(); l = v -> a.eval(v) * b.eval(v); }
                else if (eat("/")) { Expr b = unary(); l = v -> a.eval(v) / b.eval(v); }
                else return l;
            }
        }

        private Expr unary() {
            if (eat("-")) { Expr a = unary(); return v -> -a.eval(v); }
            if (eat("!")) { Expr a = unary(); return v -> a.eval(v) == 0 ? 1 : 0; }
            return primary();
        }

        private Expr primary() {
            skip();
            if (eat("(")) {
                Expr e = ternary();
                if (!eat(")")) throw fail();
                return e;
            }
            if (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) {
                int start = at;
                while (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) at++;
                // Molang allows a trailing f, as in 0.5f.
                float n = Float.parseFloat(s.substring(start, at));
                if (at < s.length() && s.charAt(at) == 'f') at++;
                return v -> n;
            }
            int start = at;
            while (at < s.length() && (Character.isLetterOrDigit(s.charAt(at)) || s.charAt(at) == '_' || s.charAt(at) == '.')) at++;
            String name = s.substring(start, at);
            if (name.isEmpty()) throw fail();
            if (name.equals("math.pi")) return v -> (float) Math.PI;
            if (name.startsWith("math.")) {
                List<Expr> args = new ArrayList<>();
                if (!eat("(")) throw fail();
                if (!eat(")")) {
                    do args.add(ternary()); while (eat(","));
                    if (!eat(")")) throw fail();
                }
                return call(name.substring(5), args.toArray(new Expr[0]));
            }
            for (String prefix : PREFIXES)
                if (name.startsWith(prefix)) {
                    String var = name.substring(prefix.length());
                    return v -> v.get(var);
                }
            throw fail();
        }

        private Expr call(String f, Expr[] a) {
            int need = switch (f) {
                case "sin", "cos", "abs", "floor", "ceil", "round", "trunc", "sqrt", "exp", "ln", "asin", "acos", "atan" -> 1;
                case "pow", "min", "max", "mod", "atan2", "random" -> 2;
                case "clamp", "lerp" -> 3;
                default -> throw fail();
            };
            if (a.length != need) throw fail();
            return switch (f) {
                case "sin" -> v -> (float) Math.sin(Math.toRadians(a[0].eval(v)));
                case "cos" -> v -> (float) Math.cos(Math.toRadians(a[0].eval(v)));
                case "abs" -> v -> Math.abs(a[0].eval(v));
                case "floor" -> v -> (float) Math.floor(a[0].eval(v));
                case "ceil" -> v -> (float) Math.ceil(a[0].eval(v));
                case "round" -> v -> Math.round(a[0].eval(v));
                case "trunc" -> v -> (float) (long) a[0].eval(v);
                case "sqrt" -> v -> (float) Math.sqrt(a[0].eval(v));
                case "exp" -> v -> (float) Math.exp(a[0].eval(v));
                case "ln" -> v -> (float) Math.log(a[0].eval(v));
                case "asin" -> v -> (float) Math.toDegrees(Math.asin(a[0].eval(v)));
                case "acos" -> v -> (float) Math.toDegrees(Math.acos(a[0].eval(v)));
                case "atan" -> v -> (float) Math.toDegrees(Math.atan(a[0].eval(v)));
                case "atan2" -> v -> (float) Math.toDegrees(Math.atan2(a[0].eval(v), a[1].eval(v)));
                case "pow" -> v -> (float) Math.pow(a[0].eval(v), a[1].eval(v));
                case "min" -> v -> Math.min(a[0].eval(v), a[1].eval(v));
                case "max" -> v -> Math.max(a[0].eval(v), a[1].eval(v));
                // Molang's mod keeps the sign of the dividend, as Java's % does.
                case "mod" -> v -> a[0].eval(v) % a[1].eval(v);
                case "random" -> v -> {
                    float lo = a[0].eval(v), hi = a[1].eval(v);
                    return lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
                };
                case "clamp" -> v -> Math.max(a[1].eval(v), Math.min(a[2].eval(v), a[0].eval(v)));
                case "lerp" -> v -> a[0].eval(v) + (a[1].eval(v) - a[0].eval(v)) * a[2].eval(v);
                default -> throw fail();
            };
        }

        private boolean eat(String token) {
            skip();
            if (!s.startsWith(token, at)) return false;
            at += token.length();
            return true;
        }

        private void skip() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("Cannot read expression at " + at + ": " + s);
        }
    }
}
