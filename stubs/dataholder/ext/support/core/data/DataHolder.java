/*
 * Stand-in for ext.support.core.data.DataHolder, a class no registry serves. GasTable declares a
 * field of this type that nothing reads or writes, so it is empty.
 */
package ext.support.core.data;

public class DataHolder {
}
