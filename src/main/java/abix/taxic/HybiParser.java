/*
 * Declares an empty public class in the app package, with no members.
 */
package abix.taxic;

public class HybiParser {
}
