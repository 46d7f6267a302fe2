/*
 * Loads the data files into the store, removes the listed entries from each given voucher, then
 * runs a BaseVoucherValidator whose entry and base checks are empty and prints its errors. It then
 * runs the reciprocal entry check on each voucher separately. The validator needs its data
 * entities, option and operate key set before validate is called. Both runs see the same voucher
 * objects, so the dropped entries are absent from both.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.voucher.validate.BaseVoucherValidator;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.entry.ReciValidator;

/**
 * Runs the voucher validator base and the reciprocal entry check on vouchers of a data file:
 * data.json[,more.json] opKey pk,pk,... [dropentries=id,id,...]. The listed entries are removed from the loaded vouchers
 * first, as an edit that deletes them would.
 */
public class VoucherValidatorExample {

	/**
	 * The two per-voucher checks are overridden with empty bodies, so any error printed for this
	 * validator comes from steps done in BaseVoucherValidator itself.
	 */
	static class StagesOnly extends BaseVoucherValidator {
		@Override
		public void entryValidate(ExtendedDataEntity dataEntity) {
		}

		@Override
		protected void baseValidate(DynamicObject vchDyn, Map<Long, String> map) {
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: data.json[,more.json] opKey pk,pk,... [dropentries=id,id,...]");
			System.exit(2);
		}
		for (String file : args[0].split(",")) {
			DataStore.load(file);
		}
		// Takes the text after the first '=' of the fourth argument; with no '=' indexOf gives -1,
		// so the whole argument is used. Ids are compared as strings, e.g. dropentries=101,102
		// removes entries whose id prints as 101 or 102.
		List<String> dropped = args.length > 3 ? Arrays.asList(args[3].substring(args[3].indexOf('=') + 1).split(",")) : new ArrayList<>();
		List<DynamicObject> vouchers = new ArrayList<>();
		for (String pk : args[2].split(",")) {
			DynamicObject voucher = DataStore.load("gl_voucher", Long.valueOf(pk.trim()));
			voucher.getDynamicObjectCollection("entries").removeIf(e -> dropped.contains(String.valueOf(e.getLong("id"))));
			vouchers.add(voucher);
		}
		AbstractValidator validator = new StagesOnly();
		validator.setDataEntities(vouchers.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
		validator.setOption(OperateOption.create());
		validator.setOperateKey(args[1]);
		// Errors are read only after validate has run over every data entity.
		validator.validate();
		for (OperateErrorInfo error : validator.getErrors()) {
			System.out.println("error [" + error.getPkValue() + "]: " + error.getMessage());
		}
		for (DynamicObject voucher : vouchers) {
			// A null error message counts as passing, and each voucher gets a fresh
			// VoucherContext.
			String message = new ReciValidator().validate(new VchExtDataEntityWrapper(voucher), new VoucherContext()).getErrorMsg();
			System.out.println("ReciValidator [" + voucher.getPkValue() + "]: " + (message == null ? "passes" : message));
		}
	}
}
