// Stand-in for the base-data module's reciprocal-account version service interface.
package kd.fi.bd.interfaces.service;

import java.util.Set;

import kd.fi.bd.vo.AccCheckAccountInfo;

public interface IAccountReciVersionService {
	Set<AccCheckAccountInfo> queryHistorAccheckAccounts(long orgId, long accountTableId, long p3, Set<Long> accountMasterIds);

	AccCheckAccountInfo queryCurrOrgAccCheckInfoById(Long orgId, Long accountId);

	Set<Long> queryCurrOrgAccCheckIdsById(Long orgId, long accountId);
}
