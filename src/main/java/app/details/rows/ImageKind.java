/*
 * Tells poster and backdrop images apart when an image click is reported.
 */
package app.details.rows;

public enum ImageKind {
   POSTER,
   BACKDROP
}
