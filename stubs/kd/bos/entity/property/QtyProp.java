// Stand-in for the host platform's quantity field property.
package kd.bos.entity.property;

public class QtyProp extends FieldProp {
}
