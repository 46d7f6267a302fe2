// Stand-in for the platform's operation service, the host: runs an operation registered in metadata/operations.properties.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;

public class OperationServiceHelper {
	private static final Properties REGISTRY = new Properties();

	static {
		try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("metadata/operations.properties")) {
			if (in != null) {
				REGISTRY.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
		List<DynamicObject> data = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject row = DataStore.load(entityName, pk);
			if (row != null) {
				data.add(row);
			}
		}
		return executeOperate(operationKey, entityName, data.toArray(new DynamicObject[0]), option);
	}

	public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] data, OperateOption option) {
		OperateOption opt = option == null ? OperateOption.create() : option;
		OperationResult result = new OperationResult();
		Map<String, Object> meta = new HashMap<>();
		meta.put("name", Collections.singletonMap(Lang.get().name(), operationKey));
		List<AbstractValidator> validators = new ArrayList<>();
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		List<EntityOperateService> services = new ArrayList<>();
		// Validators, plug-ins and services are read from metadata/operations.properties under the
		// key entity.operation, whereas the platform takes them from the entity's operation
		// metadata.
		for (String className : REGISTRY.getProperty(entityName + "." + operationKey, "").split(",")) {
			Object part = className.trim().isEmpty() ? null : newInstance(className.trim());
			if (part instanceof AbstractValidator) {
				validators.add((AbstractValidator) part);
			} else if (part instanceof AbstractOperationServicePlugIn) {
				((AbstractOperationServicePlugIn) part).initialize(opt, meta, result);
				plugIns.add((AbstractOperationServicePlugIn) part);
			} else if (part instanceof EntityOperateService) {
				((EntityOperateService) part).initialize(opt, result);
				services.add((EntityOperateService) part);
			}
		}
		AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
		plugIns.forEach(p -> p.onAddValidators(addValidators));

		List<ExtendedDataEntity> passed = new ArrayList<>();
		for (DynamicObject row : data) {
			passed.add(new ExtendedDataEntity(row));
		}
		for (AbstractValidator validator : validators) {
			if (passed.isEmpty()) {
				break;
			}
			validator.setDataEntities(passed.toArray(new ExtendedDataEntity[0]));
			validator.setOption(opt);
			validator.setOperateKey(operationKey);
			validator.initializeConfiguration();
			validator.validate();
			validator.getErrors().forEach(result::addErrorInfo);
			passed.removeIf(e -> validator.getFailed().contains(e));
		}

		DynamicObject[] entities = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
		if (entities.length > 0) {
			// A runtime error restores the whole in-memory store, standing in for the platform's
			// database transaction.
			Object snapshot = DataStore.snapshot();
			try {
				BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entities);
				plugIns.forEach(p -> p.beginOperationTransaction(begin));
				if ("save".equals(operationKey)) {
					SaveServiceHelper.save(entities);
				} else if ("delete".equals(operationKey)) {
					List<Object> pks = new ArrayList<>();
					for (DynamicObject entity : entities) {
						pks.add(entity.getPkValue());
					}
					DataStore.delete(entityName, new QFilter("id", "in", pks).toArray());
				}
				services.forEach(s -> s.run(entities));
				for (DynamicObject entity : entities) {
					result.getSuccessPkIds().add(entity.getPkValue());
				}
			} catch (RuntimeException e) {
				DataStore.restore(snapshot);
				result.getSuccessPkIds().clear();
				result.addErrorInfo(new OperateErrorInfo(String.valueOf(e.getMessage()), ErrorLevel.Error, null));
			}
		}
		if (!result.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
		}
		ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
		plugIns.forEach(p -> p.onReturnOperation(returnArgs));
		return result;
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className, e);
		}
	}
}
