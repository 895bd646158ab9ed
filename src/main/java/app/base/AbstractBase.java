/*
 * Abstract type that extends q0_2 and implements v_2, with no members of its own.
 */
package app.base;

import zi.q0_2;
import zi.v_2;

public abstract class AbstractBase extends q0_2 implements v_2 {
}
