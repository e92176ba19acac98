/*
 * Normalizes mirror URLs and orders candidate domains into two priority tiers, or picks one domain
 * to use.
 */
package com.zenledor.android.core.network.domains;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class DomainUtils {

   private static void addIfNew(Set<String> seen, List<String> toAdd, String url) {
      String normalizedDomain = normalize(url);
      if (normalizedDomain != null && seen.add(normalizedDomain)) toAdd.add(normalizedDomain);
   }

   public static String normalize(String url) {
      if (url == null || url.trim().isEmpty()) return null;
      HttpUrl parsedUrl = HttpUrl.parse(url.trim());
      if (parsedUrl == null) return null;
      // Drop query and fragment.
      String result = parsedUrl.newBuilder().query(null).fragment(null).build().toString();
      if (!result.endsWith("/")) result += "/";
      return result;
   }

   /**
    * The entries in domains must already be normalized, because the contains check compares them
    * with the normalized lastKnown.
    */
   public static String pick(List<String> domains, String lastKnown, Random random) {
      if( domains.isEmpty() ) return null;
      // Reuse the last-used domain if it is still in the list.
      String norm = normalize(lastKnown);
      if (norm != null && domains.contains(norm)) return norm;
      // Otherwise pick one at random.
      return domains.get(random.nextInt(domains.size()));
   }

   /**
    * Tier 1 holds localhost, then lastKnown only if the envelope lists it, then bootstrap. Tier 2
    * holds the envelope domains, then lastIssued. One seen set spans both tiers, so each
    * normalized URL appears once, in the first tier that adds it.
    */
   public static List partition(String localhost, DomainEnvelope envelope, String lastKnown, List<String> lastIssued, String bootstrap) {
      Set<String> seen = new HashSet<>();
      List<String> tier1 = new ArrayList<>();
      List<String> tier2 = new ArrayList<>();

      /*  Tier 1  */

      addIfNew(seen, tier1, localhost);

      // A null envelope counts as listing no domains, which also keeps lastKnown out of tier 1.
      // The contains check relies on envelope domains already being normalized.
      List<String> verified = envelope == null ? new ArrayList<String>() : envelope.domains;
      String normalizedLast = normalize(lastKnown);
      if (normalizedLast != null && verified.contains(normalizedLast)) addIfNew(seen, tier1, normalizedLast);

      addIfNew(seen, tier1, bootstrap);

      /*  Tier 2  */

      for( String v : verified ) addIfNew(seen, tier2, v);
      for( String n : lastIssued ) addIfNew(seen, tier2, n);

      List result = new ArrayList<>();
      result.add(tier1);
      result.add(tier2);
      return result;
   }
}
