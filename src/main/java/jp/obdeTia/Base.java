/*
 * Declares an empty abstract base type with no members.
 */
package jp.obdeTia;

abstract class Base {

}
