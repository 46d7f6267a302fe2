// Stand-in for the platform's validator base: the host fills the data entities, option and operate key, then calls validate().
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private OperateOption option;
	private String operateKey;
	private String operationName;
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final List<ExtendedDataEntity> failed = new ArrayList<>();

	public void initializeConfiguration() {
	}

	public abstract void validate();

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
		errors.add(new OperateErrorInfo(message, level, entity.getDataEntity().getPkValue()));
		failed.add(entity);
	}

	public void addMessage(ExtendedDataEntity entity, String message) {
		addMessage(entity, message, ErrorLevel.Error);
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		addMessage(entity, message, ErrorLevel.Error);
	}

	/** The messages added so far. */
	public List<OperateErrorInfo> getErrors() {
		return errors;
	}

	/** The data entities that got a message. */
	public List<ExtendedDataEntity> getFailed() {
		return failed;
	}
}
