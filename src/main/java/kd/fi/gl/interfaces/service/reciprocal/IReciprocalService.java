package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

/**
 * Queries on reciprocal (往来) init states and records, aware of account version groups.
 */
public interface IReciprocalService {

	/** Ended init states (gl_reci_init_state) of the masters' version groups valid at periodId. */
	DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, long accountTableId, long periodId,
			Set<Long> accountMasterIds, String selectFields, String orderBy);

	/** Period segments from periodId on, one per (start, end) of the version groups, sorted by start period. */
	List<AcccuSegParam> getAcccuQueryParams(long periodId, Set<AccCheckAccountInfo> versionGroups);

	DataSet queryReciInitState(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters,
			String selectFields, String orderBy);

	DataSet queryReciInitState(String algoKey, AcccuQueryParam param, List<QFilter> filters, String selectFields,
			String orderBy);

	/** Reciprocal records (gl_acccurrent) of the segments' masters within the segments' periods. */
	DataSet queryAcccuDataSet(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters,
			String selectFields, String orderBy);

	/** One vo per account version of the masters; level 0 means no restriction. */
	Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long level,
			Set<Long> accountMasterIds);

	/** Ids of every version of the account. */
	Set<Long> queryVersionAcctIds(long orgId, long accountId);
}
