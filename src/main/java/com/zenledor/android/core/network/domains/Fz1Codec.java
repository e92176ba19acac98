/*
 * Checks text for the fz1.<payload>.<signature> shape and rewrites a match as a JSON object
 * holding the two parts. Whitespace and invisible characters are stripped first, and Arabic-Indic
 * digits are mapped to ASCII. Neither part is base64-decoded or checked against a signature here.
 */
package com.zenledor.android.core.network.domains;

import java.util.List;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

/** Codec for the compact fz1.<payload>.<signature> envelope. */
public abstract class Fz1Codec {
   private static final Pattern tokenPattern = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

   /**
    * Removes whitespace, space separators and zero-width, bidi and BOM characters, and rewrites
    * Arabic-Indic digits as ASCII. The value must be non-null.
    */
   static String stripInvisible(String value) {
      StringBuilder out = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char ch = value.charAt(i);
         if (
               Character.isWhitespace(ch) ||
               Character.isSpaceChar(ch) ||
               isInvisible(ch)
         ) continue;
         // Map Extended Arabic-Indic digits (U+06F0-U+06F9)
         // and Arabic-Indic digits (U+0660-U+0669) to ASCII 0-9.
         if (ch >= 0x06F0 && ch <= 0x06F9) ch -= 0x06F0 - '0';
         else if (ch >= 0x0660 && ch <= 0x0669) ch -= 0x0660 - '0';
         // Digits were mapped above; for example, U+0663 minus (0x0660 - '0') gives 0x33, which is
         // '3'.
         out.append(ch);
      }
      return out.toString();
   }

   public static String decode(String string) {
      if (string == null) return null;
      String f = stripInvisible(string);
      if (!f.startsWith("fz1.")) return null;
      String r = f.substring(4);
      int dot = r.indexOf('.');
      // Exactly one dot must follow the prefix: "fz1.a.b" splits into p "a" and s "b", while
      // "fz1.a.b.c" and "fz1.ab" return null.
      if (dot < 0 || r.indexOf('.', dot + 1) >= 0) return null;
      String p = r.substring(0, dot);
      String s = r.substring(dot + 1);
      // Both parts must be non-empty runs of base64 characters with at most two trailing '=', so
      // "fz1..x" fails.
      return isBase64Token(p) && isBase64Token(s) ? Fz1Codec.build(
            p,
            s
      ) : null;
   }

   public static String build(String payload, String signature) {
      JsonObject o = new JsonObject();
      o.addProperty("p", payload);
      o.addProperty("s", signature);
      return o.toString();
   }

   /**
    * Skips null entries and returns the JSON for the first candidate that decodes.
    */
   public static String firstValid(List<String> candidates) {
      if (candidates == null) return null;
      for (String candidate : candidates) {
         if (candidate == null) continue;
         if (stripInvisible(candidate).startsWith("fz1.")) {
            String valid = decode(candidate);
            if (valid != null) return valid;
         }
      }
      return null;
   }

   private static boolean isInvisible(char ch) {
      // Zero-width, bidi control and BOM characters.
      return (ch >= 0x200B && ch <= 0x200F) || (ch >= 0x202A && ch <= 0x202E) ||
            (ch >= 0x2066 && ch <= 0x2069) || ch == 0x061C || ch == 0x2060 ||
            ch == 0xFEFF;
   }

   private static boolean isBase64Token(String value) {
      return value != null && tokenPattern.matcher(value).matches();
   }

   /**
    * Checks only the prefix, so text that passes here can still fail decode.
    */
   public static boolean isFz1(CharSequence chars) {
      return chars != null && stripInvisible(chars.toString()).startsWith("fz1.");
   }
}
