// Stand-in for the platform's operation service base: the host sets option and result, then calls run().
package kd.bos.service.operation;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class EntityOperateService {
	private OperateOption option;
	private OperationResult operationResult;

	public void initialize(OperateOption option, OperationResult result) {
		this.option = option;
		this.operationResult = result;
	}

	public void run(DynamicObject[] entitys) {
		// The field keys are dropped here, since entities come whole from the store; the platform
		// uses them to choose which fields to load.
		preparePropertys(new ArrayList<>());
		executeOperate(entitys);
	}

	protected void preparePropertys(java.util.List<String> fieldKeys) {
	}

	protected abstract void executeOperate(DynamicObject[] entitys);

	public OperateOption getOption() {
		return option;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
