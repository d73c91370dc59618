/*
 * Loads purchase protocols from pmm_protocol and builds one ProtocolInfo per protocol id, then
 * offers filtering and grouping over those objects. getProtocolInfoList runs two queries with the
 * same filter: one over organisation entry rows for header fields and org ids, and one over
 * material entry rows for material ids and per-plan groupings. The results are joined by protocol
 * id in local maps, and all of them are attached at the end. The Set overload builds a supplier,
 * status and date filter and delegates to the query path. filterProtocol and
 * getProtocolGroupInfosByPurMode work only on lists already built.
 */
package kd.scm.pmm.business.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;

/**
 * 采购协议通用查询类
 */
public class PmmProtocolValidatorService {

	/**
	 * Group keys produced by getProtocolGroupInfosByPurMode; callers compare against them through
	 * the getters below.
	 */
	private String KEY_ALL = "A";

	private String KEY_PART = "B";

	private String KEY_AREA = "C";


	public String getKEY_ALL() {
		return this.KEY_ALL;
	}

	public String getKEY_PART() {
		return this.KEY_PART;
	}

	public String getKEY_AREA() {
		return this.KEY_AREA;
	}


	public ArrayList<ProtocolInfo> getProtocolList(QFilter qFilter) {

		return getProtocolInfoList(qFilter);

	}

	/**
	 * The result keeps the order in which each protocol id first appears in the organisation
	 * query.
	 */
	private ArrayList<ProtocolInfo> getProtocolInfoList(QFilter qFilter) {
		// 查询协议配置的采购组织
		ArrayList<ProtocolInfo> protocolInfoList = new ArrayList<>(1024);
		String selector = "differentarea,id,effectdate,billno,invaliddate,entryentity.orgname,entryentity.orgname.name,partyb.id,purmode";
		// One row comes back per organisation entry line, so a protocol with three org lines
		// appears three times with identical header fields.
		DynamicObjectCollection entryCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());

		// id,组织集合
		Map<Long, ArrayList<Long>> orgIdMap = new HashMap<>(1024);
		// id,组织Id,组织名称
		Map<Long, Map<Long, String>> protocol_orgIdNameMap = new HashMap<>(1024);
		// id,pojo
		Map<Long, ProtocolInfo> protocolInfoMap = new HashMap<>(1024);

		for (DynamicObject row : entryCol) {
			Long protocolId = row.getLong("id");
			// Only the first row of a protocol creates its ProtocolInfo; later rows with the same
			// id only contribute org ids and names below.
			if (null == protocolInfoMap.get(row.getLong("id"))) {
				ProtocolInfo info = new ProtocolInfo();
				info.setProtocolBillNo(row.getString("billno"));
				info.setProtocolID(row.getLong("id"));
				if (null != row.getDate("effectdate")) {
					info.setEffectdate(row.getDate("effectdate"));
				}
				if (null != row.getDate("invaliddate")) {
					// The raw date is turned into a string by DateUtil.getFormatEndDate and parsed
					// back with a seconds pattern, so the stored value is whatever that string
					// holds, not the field itself.
					info.setInvaliddate(DateUtil
							.string2date(DateUtil.getFormatEndDate(row.getDate("invaliddate")), "yyyy-MM-dd HH:mm:ss"));
				}
				info.setSupplierId(row.getLong("partyb.id"));
				info.setPurmode(row.getString("purmode"));
				info.setDifferentAreaEntry(row.getString("differentarea"));
				protocolInfoList.add(info);
				protocolInfoMap.put(protocolId, info);
			}

			// Get-or-create: the new list is used only when the protocol has none yet. A list is
			// used rather than a set, so an org id repeated across rows is kept twice.
			ArrayList<Long> orgIds = new ArrayList<>(1024);
			if (null != orgIdMap.get(protocolId)) {
				orgIds = orgIdMap.get(protocolId);
			}
			orgIds.add(row.getLong("entryentity.orgname"));
			orgIdMap.put(protocolId, orgIds);
			Map<Long, String> orgId_NameMap = new HashMap<>(1024);
			if (null != protocol_orgIdNameMap.get(protocolId)) {
				orgId_NameMap = protocol_orgIdNameMap.get(protocolId);
			}
			orgId_NameMap.put(row.getLong("entryentity.orgname"), row.getString("entryentity.orgname.name"));
			protocol_orgIdNameMap.put(protocolId, orgId_NameMap);
		}

		// 物料集合
		Map<Long, ArrayList<Long>> materialIdMap = new HashMap<>(1024);
		// id,组织_物料ID
		Map<Long, ArrayList<String>> orgId_materialIdsMap = new HashMap<>(1024);
		// 协议ID,计划ID,物料ID集合
		Map<Long, Map<Long, List<Long>>> purPlanId_materialIdsMap = new HashMap<>(1024);
		// 协议ID,计划ID,组织_物料ID集合
		Map<Long, Map<Long, List<String>>> purPlanId_orgmaterialIdsMap = new HashMap<>(1024);
		// Second query, with the same filter, yields one row per material entry line; rows are
		// matched to the first query only by protocol id.
		selector = "id,entryentity1.material,entryentity1.material.number,entryentity1.purorg.id,entryentity1.purorg.name,entryentity1.purplanid";
		DynamicObjectCollection entryMaterialCol = QueryServiceHelper.query("pmm_protocol", selector,
				qFilter.toArray());
		for (DynamicObject row : entryMaterialCol) {
			// Material lines whose material id is 0 are skipped entirely. A protocol with no such
			// lines gets null for every material-related field in the loop at the end.
			if (0 != row.getLong("entryentity1.material")) {
				ArrayList<Long> protocolMaterialIds = new ArrayList<>(1024);
				if (null != materialIdMap.get(row.getLong("id"))) {
					protocolMaterialIds = materialIdMap.get(row.getLong("id"));
				}

				protocolMaterialIds.add(row.getLong("entryentity1.material"));
				materialIdMap.put(row.getLong("id"), protocolMaterialIds);

				ArrayList<String> orgId_materialIds = new ArrayList<>(1024);
				if (null != orgId_materialIdsMap.get(row.getLong("id"))) {
					orgId_materialIds = orgId_materialIdsMap.get(row.getLong("id"));
				}

				// Per-protocol map from entryentity1.purplanid to "orgId_materialId" strings. For
				// example, org 100 with material 200 gives "100_200".
				Map<Long, List<String>> orgMaterialIdsMap = new HashMap<>(1024);
				/* 协议ID,计划ID,组织_物料ID */
				if (null != purPlanId_materialIdsMap.get(row.getLong("id"))) {
					orgMaterialIdsMap = purPlanId_orgmaterialIdsMap.get(row.getLong("id"));
				}
				List<String> orgMaterialIds = new ArrayList<>(1024);
				if (null != orgMaterialIdsMap.get(row.getLong("entryentity1.purplanid"))) {
					orgMaterialIds = orgMaterialIdsMap.get(row.getLong("entryentity1.purplanid"));
				}
				orgMaterialIds.add(row.getString("entryentity1.purorg.id") + "_"
						+ row.getString("entryentity1.material"));
				orgMaterialIdsMap.put(row.getLong("entryentity1.purplanid"), orgMaterialIds);
				purPlanId_orgmaterialIdsMap.put(row.getLong("id"), orgMaterialIdsMap);

				// Same plan grouping as above, but holding bare material ids.
				Map<Long, List<Long>> materialIdsMap = new HashMap<>(1024);
				/*
				 * 协议ID,计划ID,物料ID
				 */
				if (null != purPlanId_materialIdsMap.get(row.getLong("id"))) {
					materialIdsMap = purPlanId_materialIdsMap.get(row.getLong("id"));
				}
				List<Long> materialIds = new ArrayList<>(1024);
				if (null != materialIdsMap.get(row.getLong("entryentity1.purplanid"))) {
					materialIds = materialIdsMap.get(row.getLong("entryentity1.purplanid"));
				}
				materialIds.add(row.getLong("entryentity1.material"));
				materialIdsMap.put(row.getLong("entryentity1.purplanid"), materialIds);
				purPlanId_materialIdsMap.put(row.getLong("id"), materialIdsMap);

				orgId_materialIds
						.add(row.getString("entryentity1.purorg.id") + "_" + row.getString("entryentity1.material"));
				orgId_materialIdsMap.put(row.getLong("id"), orgId_materialIds);

				// A purchase org id of 0 means the line has no org, so no name is recorded for it.
				if (row.getLong("entryentity1.purorg.id") != 0) {
					Map<Long, String> orgId_NameMap = new HashMap<>(1024);
					if (null != protocol_orgIdNameMap.get(row.getLong("id"))) {
						orgId_NameMap = protocol_orgIdNameMap.get(row.getLong("id"));
					}
					orgId_NameMap.put(row.getLong("entryentity1.purorg.id"), row.getString("entryentity1.purorg.name"));
					protocol_orgIdNameMap.put(row.getLong("id"), orgId_NameMap);
				}

				// The material number goes into the same per-protocol map as the org names, keyed
				// by material id.
				Map<Long, String> materialId_NameMap = new HashMap<>(1024);
				if (null != protocol_orgIdNameMap.get(row.getLong("id"))) {
					materialId_NameMap = protocol_orgIdNameMap.get(row.getLong("id"));
				}
				materialId_NameMap.put(row.getLong("entryentity1.material"), row.getString("entryentity1.material.number"));
				protocol_orgIdNameMap.put(row.getLong("id"), materialId_NameMap);
			}
		}
		// Attaches the collected maps by protocol id. A protocol missing from a map receives null,
		// not an empty collection.
		for (ProtocolInfo info : protocolInfoList) {
			info.setOrgIds(orgIdMap.get(info.getProtocolID()));
			info.setMaterialIds(materialIdMap.get(info.getProtocolID()));
			info.setOrgId_materialIds(orgId_materialIdsMap.get(info.getProtocolID()));
			// This and setMaterialId_materialNumberMap below get the same map instance, holding both
			// org names and material numbers.
			info.setOrgId_orgNameMap(protocol_orgIdNameMap.get(info.getProtocolID()));
			info.setPurPlanId_MaterialIdsMap(purPlanId_materialIdsMap.get(info.getProtocolID()));
			info.setPurPlanId_orgId_materialIdsMap(purPlanId_orgmaterialIdsMap.get(info.getProtocolID()));
			info.setMaterialId_materialNumberMap(protocol_orgIdNameMap.get(info.getProtocolID()));
		}
		return protocolInfoList;
	}

	/**
	 * Keeps protocols whose supplier is in supIdSet, whose status is A, B or a single space, and
	 * whose confirmstatus is not D. Both dates must be present.
	 */
	public ArrayList<ProtocolInfo> getProtocolList(Set<Long> supIdSet) {
		QFilter qFilter = new QFilter("partyb", "in", supIdSet);
		QFilter protocolQFilter = new QFilter("protocolstatus", "=", "A");
		// The or-chain makes the three status values alternatives inside one clause, which is then
		// and-ed with the supplier filter.
		protocolQFilter.or(new QFilter("protocolstatus", "=", "B"));
		protocolQFilter.or(new QFilter("protocolstatus", "=", " "));
		qFilter.and(protocolQFilter);
		qFilter.and(new QFilter("effectdate", "is not null", null));
		qFilter.and(new QFilter("invaliddate", "is not null", null));
		//过滤变更净改状态
		qFilter.and(new QFilter("confirmstatus","!=","D"));
		return getProtocolList(qFilter);
	}

	/**
	 * Returns the other protocols of the bill's supplier whose date range overlaps the bill's
	 * effectdate to invaliddate. It returns an empty list for null or empty input.
	 */
	public ArrayList<ProtocolInfo> filterProtocol(ArrayList<ProtocolInfo> protocolInfos, DynamicObject dynamicObject) {
		ArrayList<ProtocolInfo> protocols = new ArrayList<>(1024);
		if (null == protocolInfos || protocolInfos.size() == 0) {
			return protocols;
		}
		Date effectdate = dynamicObject.getDate("effectdate");
		Date invaliddate = dynamicObject.getDate("invaliddate");
		Long partyb = dynamicObject.getLong("partyb_id");
		String billno = dynamicObject.getString("billno");
		for (ProtocolInfo info : protocolInfos) {
			// Skips the bill itself, matched by bill number.
			if (info.getProtocolBillNo().equals(billno)) {
				continue;
			}
			// If either bill date is null, or the supplier differs, the protocol is dropped.
			if (null != effectdate && null != invaliddate && info.getSupplierId().equals(partyb)) {
				// Ranges overlap unless one ends before the other starts. For a bill on days 10 to
				// 20, a protocol on days 1 to 9 is skipped here, a protocol on days 21 to 30 is
				// skipped below, and one on days 5 to 15 is kept.
				if (null != info.getInvaliddate() && effectdate.after(info.getInvaliddate())) {
					continue;
				}
				if (null != invaliddate && invaliddate.before(info.getEffectdate())) {
					continue;
				}
				protocols.add(info);
			}

		}
		return protocols;
	}

	/**
	 * Purmode "1" goes to KEY_ALL. Purmode "2" goes to KEY_AREA when differentarea parses as true,
	 * which Boolean.parseBoolean accepts only for "true" in any case. Everything else, including
	 * "2" without that flag, goes to KEY_PART. Only keys with at least one protocol appear in the
	 * map.
	 */
	public Map<String,ArrayList<ProtocolInfo>> getProtocolGroupInfosByPurMode(List<ProtocolInfo> protocolInfoList) {
		Map<String,ArrayList<ProtocolInfo>> protocolGroupInfos = new HashMap<>(1024);
		for (ProtocolInfo info : protocolInfoList) {
			ArrayList<ProtocolInfo> protocolInfos = new ArrayList<>(1024);
			String key = "";
			if (info.getPurmode().equals("1")) {
				key = getKEY_ALL();
			} else if (info.getPurmode().equals("2") && Boolean.parseBoolean(info.getDifferentAreaEntry())) {
				key = getKEY_AREA();
			} else {
				key = getKEY_PART();
			}
			if (null != protocolGroupInfos.get(key)) {
				protocolInfos = protocolGroupInfos.get(key);
			}
			protocolInfos.add(info);
			protocolGroupInfos.put(key, protocolInfos);
		}
		return protocolGroupInfos;
	}

}
