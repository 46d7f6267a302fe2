// Stand-in for the platform's operation plug-in base: the host sets option, meta and result, then raises the events.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {
	protected OperateOption operateOption;
	protected Map<String, Object> operateMeta;
	private OperationResult operationResult;

	public void initialize(OperateOption option, Map<String, Object> meta, OperationResult result) {
		this.operateOption = option;
		this.operateMeta = meta;
		this.operationResult = result;
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void onReturnOperation(ReturnOperationArgs e) {
	}

	public OperateOption getOption() {
		return operateOption;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
