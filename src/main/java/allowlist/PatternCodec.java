/*
 * Pairs an encoding kind and a pattern string with an operation that decodes a given search
 * string.
 */
package allowlist;

import com.altatix.gitleaks.codec.EncodingKind;

public interface PatternCodec {
	EncodingKind getEncodingKind();
	String getPattern();
	
	String decode(String search);
}
