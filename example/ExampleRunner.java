import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs one registered operation on a data file, as the host would:
 * data.json[,more.json] entity opKey pk,pk,... [key=value ...]. Later data files add rows to the earlier ones. Prints
 * the result's messages, then the store as JSON.
 */
public class ExampleRunner {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: data.json[,more.json] entity opKey pk,pk,... [key=value ...]");
			System.exit(2);
		}
		for (String file : args[0].split(",")) {
			DataStore.load(file);
		}
		List<Object> pks = new ArrayList<>();
		for (String pk : args[3].split(",")) {
			pks.add(Long.valueOf(pk.trim()));
		}
		OperateOption option = OperateOption.create();
		for (int i = 4; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], pks.toArray(), option);
		// The worker runs tasks in order: this one ends after what the operation queued.
		ThreadService.submit(() -> true, TaskType.GL_RECIPROCAL_WRITE_OFF).get();
		System.out.println("success: " + result.isSuccess() + ", succeeded pks: " + result.getSuccessPkIds());
		for (OperateErrorInfo error : result.getAllErrorInfo()) {
			System.out.println("error [" + error.getPkValue() + "]: " + error.getMessage());
		}
		System.out.println(DataStore.toJson());
	}
}
