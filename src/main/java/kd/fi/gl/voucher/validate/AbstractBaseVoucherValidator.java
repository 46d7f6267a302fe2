package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * Drives the staged voucher checks: the database statuses are read once, then each entity gets a
 * fresh init() followed by validateHandle().
 */
public abstract class AbstractBaseVoucherValidator extends AbstractValidator {

	@Override
	public void validate() {
		Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(dataEntities);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			init();
			validateHandle(dataEntity, statusMap);
		}
	}

	public abstract void init();

	abstract void validateHandle(ExtendedDataEntity dataEntity, Map<Long, String> map);
}
