// Stand-in for the host platform's ApiResult: what an import's save returns, here the pks of the saved bills.
package kd.bos.entity.api;

public class ApiResult {

    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
