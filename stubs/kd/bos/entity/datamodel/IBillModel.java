// Stand-in for the host platform's IBillModel: the data model of a bill page.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
