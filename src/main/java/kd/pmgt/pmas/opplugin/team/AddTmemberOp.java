/*
 * Drives the submit, unsubmit, audit and direct-reject operations of a request bill that asks to
 * add internal and external members to a project team. Validators registered in onAddValidators
 * run first and can block a bill; beginOperationTransaction then writes the bill and team data,
 * and afterExecuteOperationTransaction sets the submit status and sends notifications through
 * sendMessage. The bill's auditstatus moves with the steps: AUDITING after submit, cleared on
 * unsubmit, AUDITED on audit, REJECTED on direct reject. Audit copies every detail row into the
 * current internal and external team entities, which the validators query to refuse members
 * already on the team.
 */
package kd.pmgt.pmas.opplugin.team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 申请加入团队单操作插件，处理申请加入团队单的提交、反提交、驳回和审核操作
 * 功能包括：提交校验数据重复性、状态更新
 *          审核生成最新团队和外部人员最新团队数据、发送消息通知
 *          驳回更新状态并发送消息通知
 */
public class AddTmemberOp extends AbstractOperationServicePlugIn{
    /**
     * Operation key of the direct reject, used by the validator, the transaction step and the
     * notification step, so all three branch on the same value.
     */
    private static final  String DIRECREJECT_OP = "direcreject";
    /**
     * Lists the bill and entry fields this plugin reads or writes in its later steps, including
     * the columns of both detail entries and the isapplybill flag that gates notifications.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //以下为实体上的字段
        e.getFieldKeys().add("project");   //添加所属项目字段
        e.getFieldKeys().add("applicant");  //添加申请人字段
        e.getFieldKeys().add("billno");     //添加单据编号字段
        e.getFieldKeys().add("billstatus"); //添加单据状态字段
        e.getFieldKeys().add("id");         //添加单据id字段
        // auditor and auditdate are written only by the direct reject branch; audit leaves them
        // untouched here.
        e.getFieldKeys().add("auditor");
        // Internal detail entry; its member, role, telno and note columns are copied into
        // pmas_nowteam rows on audit and compared against the current team on submit and audit.
        e.getFieldKeys().add("tmemberentry");
        e.getFieldKeys().add("auditstatus"); // 添加审批状态字段
        e.getFieldKeys().add("auditdate"); //添加审核日期
        e.getFieldKeys().add("role"); // 添加角色字段
        e.getFieldKeys().add("member"); // 添加成员字段
        e.getFieldKeys().add("telno"); // 添加联系电话字段
        e.getFieldKeys().add("note"); // 添加备注字段
        // 添加外部人员分录
        e.getFieldKeys().add("outtmemberentry");
        // 添加外部成员字段
        e.getFieldKeys().add("outmember");
        // 添加外部角色字段
        e.getFieldKeys().add("outrole");
        // 添加外部联系电话字段
        e.getFieldKeys().add("outtelno");
        e.getFieldKeys().add("outnote");

        // These three external columns are the ones compared in the external duplicate check at
        // submit and copied into the external team rows at audit.
        e.getFieldKeys().add("outpartner"); // 外部合作方
        e.getFieldKeys().add("outroleobj"); // 外部角色
        e.getFieldKeys().add("outbizparter"); // 商务合作伙伴
        // Flag that decides whether submit and audit send notifications, and that separates bills
        // in the pending-duplicate query of submit validation.
        e.getFieldKeys().add("isapplybill");
    }

    /**
     * 操作事务开始时的处理方法，主要负责反提交、审核和直接驳回操作的数据处理
     * 功能包括：处理反提交时的数据状态更新、审核时生成最新团队和外部人员最新团队数据、直接驳回时的状态和审核信息更新
     * @param e 操作事务开始事件参数，包含操作相关信息
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs after the validators have passed; each branch saves its own changes explicitly with
        // SaveServiceHelper rather than relying on later steps to persist them.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //支持同时生成外部人员最新团队数据
        switch (operationKey){
            // Unsubmit clears the audit status that submit set to AUDITING, so the bill no longer
            // shows as being audited; the save only runs when at least one bill came in.
            case "unsubmit":
                ArrayList<DynamicObject> updateList = new ArrayList<>();
                for (DynamicObject obj: dataEntities) {
                    obj.set("auditstatus",null);
                    updateList.add(obj);
                }
                if(updateList.size() > 0){
                    SaveServiceHelper.save(updateList.get(0).getDataEntityType(),updateList.toArray(new DynamicObject[0]));
                }
            break;
            case "audit":
                // Rows for the internal and external current-team entities are collected across
                // all bills and written in two batches after the loop, not per bill.
                List<DynamicObject> insertNowTeams = new ArrayList<>();
                List<DynamicObject> insertOutNowTeams = new ArrayList<>();
                for (DynamicObject obj: dataEntities) {
                    DynamicObject project = obj.getDynamicObject("project");
                    // 获取申请加入团队单的成员集合
                    DynamicObjectCollection entries = obj.getDynamicObjectCollection("tmemberentry");
                    // The bill is marked audited before its team rows are built; the bills
                    // themselves are saved last, after both team batches.
                    obj.set("auditstatus", AuditStatusEnum.AUDITED.getValue());  //已审核
                    for (DynamicObject entry: entries) {
                        // Each internal detail row becomes one new pmas_nowteam row for the bill's
                        // project. ischarge is set to NO, so members added this way are never
                        // picked as receivers of submit notifications, which go only to members
                        // with ischarge true.
                        DynamicObject nowMember = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                        nowMember.set("project", project.getPkValue());
                        nowMember.set("member", entry.get("member"));
                        nowMember.set("role", entry.get("role"));
                        nowMember.set("telno", entry.get("telno"));
                        nowMember.set("ischarge", DefaultEnum.NO.getValue());
                        // The detail row's note column is stored as the team row's description.
                        nowMember.set("description", entry.get("note"));
                        insertNowTeams.add(nowMember);
                    }
                    // 支持审核同步外部人员最新团队
                    DynamicObjectCollection outEntries = obj.getDynamicObjectCollection("outtmemberentry");
                    for (DynamicObject entry: outEntries) {
                        // External rows are created through
                        // BusinessDataServiceHelper.newDynamicObject instead of the metadata
                        // constructor; outrole goes into role while outroleobj goes into roleobj,
                        // so both role columns are carried over.
                        DynamicObject outNowMember = BusinessDataServiceHelper.newDynamicObject("pmas_outnowteam");
                        outNowMember.set("project", project.getPkValue());
                        outNowMember.set("member", entry.get("outmember"));
                        outNowMember.set("role", entry.get("outrole"));
                        outNowMember.set("telno", entry.get("outtelno"));
                        outNowMember.set("description", entry.get("outnote"));
                        // 外部合作方
                        outNowMember.set("outpartner", entry.get("outpartner"));
                        // 外部角色
                        outNowMember.set("roleobj", entry.get("outroleobj"));
                        // 商务合作伙伴
                        outNowMember.set("outbizparter", entry.get("outbizparter"));
                        insertOutNowTeams.add(outNowMember);
                    }
                }
                // Both team saves run even with empty arrays; two bills with three internal and
                // one external row each insert six pmas_nowteam rows and two pmas_outnowteam rows.
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"),insertNowTeams.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"),insertOutNowTeams.toArray(new DynamicObject[0]));
                // Persists the AUDITED status set inside the loop, using the entity type of the
                // first bill.
                SaveServiceHelper.save(dataEntities[0].getDataEntityType(),dataEntities);  // 保存审核结果
                break;
            // Direct reject closes the bill: billstatus becomes CHECKED with auditstatus REJECTED,
            // and the current user id and the current time are stored as auditor and audit date.
            // Because billstatus is CHECKED afterwards, the validator refuses a second direct
            // reject of the same bill.
            case DIRECREJECT_OP:
                for (DynamicObject obj: dataEntities) {
                    obj.set("billstatus", StatusEnum.CHECKED.getValue());
                    obj.set("auditstatus", AuditStatusEnum.REJECTED.getValue()); // 已驳回
                    obj.set("auditor", RequestContext.get().getCurrUserId());// 当前用户
                    obj.set("auditdate", new Date());// 当前日期
                }
                SaveServiceHelper.save(dataEntities[0].getDataEntityType(),dataEntities);  // 保存驳回结果
                break;
        }
    }

    /**
     * 操作事务执行后的处理方法，主要负责在提交、审核和驳回操作后发送消息通知
     * 功能包括：处理提交后的审核状态更新、审核通过后的消息通知、驳回后的消息通知
     * @param e 操作事务执行后事件参数，包含操作相关信息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction step; submit sets its audit status here rather than in
        // beginOperationTransaction, and every branch builds and sends one notification per bill.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey){
            // Submit marks each bill as AUDITING and saves all of them before any notification is
            // built.
            case "submit":
                ArrayList<DynamicObject> updateList = new ArrayList<>();
                for (DynamicObject obj: dataEntities) {
                    obj.set("auditstatus", AuditStatusEnum.AUDITING.getValue());
                    updateList.add(obj);
                }
                if(updateList.size() > 0){
                    SaveServiceHelper.save(updateList.get(0).getDataEntityType(),updateList.toArray(new DynamicObject[0]));
                }
                for(DynamicObject rowData : dataEntities){
                    // Notifications are sent only when isapplybill is false; bills with the flag
                    // set are still saved as AUDITING but nobody is notified.
                    if(!rowData.getBoolean("isapplybill")){
                        ILocaleString title = new LocaleString();
                        String billno = rowData.getString("billno");
                        title.setLocaleValue(
                                String.format(ResManager.loadKDString("您有一张“团队加入申请单”（编号：%s）需要您审批，请及时处理。", "AddTmemberOp_0", "pmgt-pmas-opplugin", new Object[0]), billno));
                        // The project and applicant names fill the two placeholders of the content
                        // text, in that order.
                        DynamicObject project = rowData.getDynamicObject("project");
                        ILocaleString content = new LocaleString();
                        DynamicObject applicant = rowData.getDynamicObject("applicant");
                        content.setLocaleValue(
                                // 拼接内容：发起人名称 + 项目名称
                                String.format(ResManager.loadKDString("“%1$s”发起加入团队申请单，申请加入项目“%2$s”。请及时处理。", "AddTmemberOp_1", "pmgt-pmas-opplugin", new Object[0]),
                                        applicant.getLocaleString("name").getLocaleValue(),
                                        project.getLocaleString("name").getLocaleValue())
                        );
                        ILocaleString tag = new LocaleString();
                        tag.setLocaleValue(ResManager.loadKDString("成员申请批复", "AddTmemberOp_2", "pmgt-pmas-opplugin", new Object[0]));  //消息标签
                        // 拼接接收人信息：项目负责人
                        QFilter qFilter = new QFilter("project", "in", project.getPkValue());

                        qFilter.and("ischarge", "=", true);
                        DynamicObject[]  proChargemans = BusinessDataServiceHelper.load("pmas_nowteam", "project,member,role", new QFilter[]{qFilter});

                        // Collecting member ids into a set removes repeats, so a leader who
                        // appears on two team rows of the project, say member 5 under two roles,
                        // gets one message instead of two.
                        Set<Long> receiverSet = Arrays.stream(proChargemans).map(chargeman -> chargeman.getLong("member_id")).collect(Collectors.toSet());
                        List<Long> receivers = new ArrayList<>(10);
                        receivers.addAll(receiverSet);

                        //拼接url前缀
                        String clientUrl = UrlService.getDomainContextUrl();
                        // The bill's primary key serves both as the business id of the message and
                        // as the pkId of the link; the submit link opens the pmas_addtmemberbatch
                        // form in list mode.
                        long pkValue = (long) rowData.getPkValue();

                        String suffix = String.format("/index.html?formId=%s&pkId=%s&type=list&list_formId=bos_list", "pmas_addtmemberbatch", pkValue);
                        String url = clientUrl + suffix;

                        // 发送消息
                        sendMessage("pmas_addtmemberbill", title, content, tag, "pmas_addtmemberbill_submit", url, "submit",pkValue,receivers);
                    }
                }
                break;
            // Audit notifies only the applicant, again skipping bills whose isapplybill is true;
            // the administrator named in the content is the user running the audit.
            case "audit":
                for (DynamicObject rowData: dataEntities) {
                    if(!rowData.getBoolean("isapplybill")){
                        ILocaleString title = new LocaleString();
                        String billno = rowData.getString("billno");
                        title.setLocaleValue(
                                // 拼接标题内容
                                String.format(ResManager.loadKDString("您的“申请加入团队”（单据编号：%s）已由项目管理员处理。", "AddTmemberOp_3", "pmgt-pmas-opplugin",
                                        new Object[0]), billno));
                        ILocaleString content = new LocaleString();
                        String userName = RequestContext.get().getUserName();
                        content.setLocaleValue(
                                String.format(
                                        ResManager.loadKDString("项目管理员“%s”已同意您的申请，请查看单据详情。", "AddTmemberOp_4", "pmgt-pmas-opplugin",
                                                new Object[0]),
                                        userName));
                        ILocaleString tag = new LocaleString();
                        tag.setLocaleValue(ResManager.loadKDString("申请加入团队", "AddTmemberOp_5", "pmgt-pmas-opplugin", new Object[0]));  //申请加入团队标签

                        DynamicObject applicant = rowData.getDynamicObject("applicant");
                        List<Long> receivers = new ArrayList<>();
                        // The applicant's primary key is the only receiver, so each audited bill
                        // produces one message for one person.
                        receivers.add((long)applicant.getPkValue());

                        //拼接url前缀
                        String clientUrl = UrlService.getDomainContextUrl();
                        long pkValue = (long) rowData.getPkValue();
                        // Unlike the submit link, this one has no list-mode parameters and opens
                        // the bill itself.
                        String suffix = String.format("/index.html?formId=%s&pkId=%s", "pmas_addtmemberbatch", pkValue);
                        String url = clientUrl + suffix;

                        //发送消息
                        sendMessage("pmas_addtmemberbatch", title, content, tag, "pmas_addtmemberbatch_audit", url, "audit",pkValue,receivers);
                    }
                }
                break;
            case DIRECREJECT_OP:
                // Direct reject notifies the applicant of every bill, with no isapplybill check,
                // using the same title as audit but a rejection text that names the current user.
                for (DynamicObject rowData: dataEntities) {
                    ILocaleString title = new LocaleString();
                    String billno = rowData.getString("billno");
                    title.setLocaleValue(
                            String.format(ResManager.loadKDString("您的“申请加入团队”（单据编号：%s）已由项目管理员处理。", "AddTmemberOp_3", "pmgt-pmas-opplugin",
                                    new Object[0]),billno));

                    ILocaleString content = new LocaleString();
                    String userName = RequestContext.get().getUserName();
                    content.setLocaleValue(
                            String.format(
                                    ResManager.loadKDString("项目管理员%s已驳回您的申请，请查看详情。如需加入，请与管理员沟通后再次发起申请。", "AddTmemberOp_6", "pmgt-pmas-opplugin",
                                            new Object[0]),
                                    userName));
                    ILocaleString tag = new LocaleString();
                    tag.setLocaleValue(ResManager.loadKDString("申请加入团队", "AddTmemberOp_5", "pmgt-pmas-opplugin", new Object[0]));  //申请加入团队标签

                    DynamicObject applicant = rowData.getDynamicObject("applicant");
                    List<Long> receivers = new ArrayList<>();
                    receivers.add((long)applicant.getPkValue());

                    //拼接url前缀
                    String clientUrl = UrlService.getDomainContextUrl();
                    long pkValue = (long) rowData.getPkValue();
                    String suffix = String.format("/index.html?formId=%s&pkId=%s", "pmas_addtmemberbatch", pkValue);
                    String url = clientUrl + suffix;

                    //发送消息
                    sendMessage("pmas_addtmemberbatch", title, content, tag, "pmas_addtmemberbatch_direcreject", url, "audit",pkValue,receivers);
                }
                break;
        }

    }

    /**
     * 消息发送
     */
    private void sendMessage(String entityNumber, ILocaleString title, ILocaleString content, ILocaleString tag,
                             String tplScene, String url, String operate, long pkValue, List<Long> receivers) {
        // Fills one MessageInfo from the arguments and hands it to the message center;
        // entityNumber, pkValue and operate tie the message to the bill, and tplScene selects the
        // template scene.
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        message.setTplScene(tplScene);
        message.setEntityNumber(entityNumber);
        message.setBizDataId(pkValue);
        message.setOperation(operate);
        message.setUserIds(receivers);
        message.setType("message");

        // 设置通知渠道
        StringBuilder notifyType = new StringBuilder();
        notifyType.append(MessageChannels.MC).append(",");
        notifyType.append(MessageChannels.SMS).append(",");
        notifyType.append(MessageChannels.EMAIL).append(",");
        notifyType.append(MessageChannels.YUNZHIJIA);
        message.setNotifyType(notifyType.toString());
        // 设置内容url
        message.setContentUrl(url);
        kd.bos.servicehelper.workflow.MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 操作校验器添加方法，主要负责在不同操作（提交、审核、驳回）前对数据进行校验
     * 功能包括：提交校验、内部团队成员重复校验、外部团队成员重复校验、驳回数据校验
     * @param e 添加校验器事件参数，用于接收校验器列表
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One anonymous validator serves all three operations by checking the operation key for
        // each data entity; for any other key it adds no errors.
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        String key = getOperateKey();
                        if (StringUtils.equals("submit", key)) {
                            // 提交校验
                            this.submitValidate(dataEntity);
                        } else if (StringUtils.equals("audit", key)) { // 审核校验
                            // At audit only internal rows are compared again against the current
                            // team, which audits of other bills may have extended since submit;
                            // external rows are not rechecked.
                            this.checkTeamMemberRepeat(dataEntity);
                        } else if (StringUtils.equals(DIRECREJECT_OP, key)) {
                            DynamicObject obj = dataEntity.getDataEntity();
                            String billStatus = obj.getString("billstatus");
                            // A bill whose billstatus is already CHECKED is refused; since direct
                            // reject itself sets that status, this also stops a bill from being
                            // rejected twice.
                            if (StatusEnum.CHECKED.getValue().equals(billStatus)) {
                                String billNo = obj.getString("billno");
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("单据编号“%s”为已审核状态，无法驳回。", "AddTmemberOp_7", "pmgt-pmas-opplugin", new Object[0]), billNo));
                                continue;
                            }
                        }
                    }
            }

            /**
             * 校验申请明细中的成员和角色是否已存在于项目团队中
             * @param dataEntity
             * @return true:已存在
             */
            protected boolean checkTeamMemberRepeat(ExtendedDataEntity dataEntity){
                    // Builds a map from project id to member,role strings out of the project's
                    // current team, then compares each internal detail row against it and stops at
                    // the first match.
                    DynamicObject obj = dataEntity.getDataEntity();
                    String billNo = obj.getString("billno");

                    // 获取申请加入团队的项目
                    DynamicObject project = obj.getDynamicObject("project");
                    Long projectId = (project == null ? null : Long.valueOf(project.getPkValue().toString()));

                    // 校验项目成员是否重复-获取所选项目的项目团队成员，建<项目，成员>的映射
                    Map<Object, ArrayList<String>> projectMemberRoles = new HashMap<>();
                    // Only team rows of this bill's project are loaded, so the map holds at most
                    // one key.
                    QFilter projectFilter = new QFilter("project", "in", projectId);
                    DynamicObject[] nowTeams = BusinessDataServiceHelper.load("pmas_nowteam", "project,member,role", new QFilter[] { projectFilter });
                    for (DynamicObject nowTeam : nowTeams) {
                        project = nowTeam.getDynamicObject("project");
                        DynamicObject member = nowTeam.getDynamicObject("member");
                        DynamicObject role = nowTeam.getDynamicObject("role");
                        Object projectPk = project.getPkValue();
                        ArrayList<String> memberRoleList = projectMemberRoles.computeIfAbsent(projectPk, k -> new ArrayList<>(10));
                        // Each string joins the two primary keys with a comma, e.g. member 101
                        // with role 7 gives 101,7 and a missing role gives 101,null; a team row
                        // without a member is stored as null.
                        String memberRole = (member == null ? null : member.getPkValue() + ","
                                + (role == null ? null : role.getPkValue().toString()));
                        memberRoleList.add(memberRole);
                    }

                    // 校验申请加入团队单分录不允许员工重复
                    DynamicObjectCollection teamMemberEntry = obj.getDynamicObjectCollection("tmemberentry");
                    for (DynamicObject entryObj : teamMemberEntry) {
                        DynamicObject member = entryObj.getDynamicObject("member");
                        DynamicObject role = entryObj.getDynamicObject("role");
                        // Detail rows build their string the same way, so a row without a role
                        // matches a team row of the same member without a role.
                        String memberRole = (member.getPkValue() + ","
                                + (role == null ? null : role.getPkValue().toString()));
                        // project now holds the project of the last loaded team row, which is the
                        // bill's project because of the filter; with an empty team the lookup
                        // returns null and no row is flagged.
                        ArrayList<String> members = projectMemberRoles.get(project.getPkValue());// 项目团队表中相同项目的成员角色
                        // 按“成员,角色”整体字符串对比
                        if (members != null && members.contains(memberRole)) {
                            this.addErrorMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString("单据编号：%1$s。申请明细（姓名：%2$s，角色：%3$s）在项目团队中已存在。请移除该申请明细。",
                                                    "AddTmemberOp_8", "pmgt-pmas-opplugin",
                                                    new Object[0]),
                                            billNo, member.getString("name"),
                                            role == null ? "" : role.getString("name")));
                            // Only the first repeated row is reported; true makes submitValidate
                            // skip the external check.
                            return true;
                        }
                    }
                    return false;
            }

                /**
                 * 提交校验：明细不能为空、不能重复申请、成员不能重复
                 * @param dataEntity
                 * @return boolean true:提交申请单异常
                 */
            protected boolean submitValidate(ExtendedDataEntity dataEntity){
                    // Runs its checks in order and stops at the first that reports: no detail rows
                    // at all, another open bill for the same project and applicant, internal team
                    // duplicates, then external duplicates. true means an error was added.
                    DynamicObject obj = dataEntity.getDataEntity();

                    DynamicObjectCollection tMemberEntry = obj.getDynamicObjectCollection("tmemberentry");
                    // 内部和外部明细均为空时，提示：请至少填写一行申请明细
                    DynamicObjectCollection outTMemberEntry = obj.getDynamicObjectCollection("outtmemberentry");
                    String billNo = obj.getString("billno");
                    // Fails only when both entries are null or empty; one row in either entry is
                    // enough.
                    if ((tMemberEntry == null || tMemberEntry.size() == 0) && (outTMemberEntry == null || outTMemberEntry.size() == 0)) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("单据编号：%s。请至少填写一行申请明细。", "AddTmemberOp_9", "pmgt-pmas-opplugin", new Object[0]), billNo));
                        return true;
                    } else {
                        DynamicObject project = obj.getDynamicObject("project");
                        DynamicObject applicant = obj.getDynamicObject("applicant");
                        Long billid = Long.valueOf(obj.getPkValue().toString());
                        Long projectId = (project == null ? null : Long.valueOf(project.getPkValue().toString()));
                        Long applicantId = (applicant == null ? null : Long.valueOf(applicant.getPkValue().toString()));
                        boolean isApplyBill = obj.getBoolean("isapplybill"); // 是否为申请单
                        // Looks for other bills of the same project and applicant that are not
                        // CHECKED and carry the same isapplybill value; the bill's own id is
                        // excluded so it never matches itself.
                        QFilter filter = new QFilter("project", "=", projectId);
                        filter.and("applicant", "=", applicantId);
                        // 排除已审核的单据
                        filter.and("billstatus", "!=", StatusEnum.CHECKED.getValue());
                        filter.and("id", "!=", billid);
                        filter.and("isapplybill", "=", isApplyBill);
                        DynamicObject[] addTeamMembers = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billname,billno,billstatus", new QFilter[]{filter});
                        // Any such bill blocks the submit; the message names the applicant, the
                        // project and the bill type's display name.
                        if(addTeamMembers.length > 0){
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("“%1$s”已完成项目“%2$s”的“%3$s”单，状态为待审核，请勿重复申请。", "AddTmemberOp_10", "pmgt-pmas-opplugin", new Object[0]),
                                            applicant != null ? applicant.getString("name") : null,
                                            project != null ? project.getString("name") : null,
                                            obj.getDataEntityType().getDisplayName()));
                            return true;
                        }

                        boolean isRepeat = this.checkTeamMemberRepeat(dataEntity);
                        if(isRepeat){
                            return true;
                        }
                        // The external check adds its own errors and returns nothing, so the false
                        // below is returned whether or not it found a problem.
                        this.checkOutTeamMemberRepeat(dataEntity, outTMemberEntry, billNo, project);
                        return false;
                    }
            }

            /**
             * 校验外部人员明细是否重复，以及是否已存在于最新外部项目团队中
             */
            protected void checkOutTeamMemberRepeat(ExtendedDataEntity dataEntity,
                                                          DynamicObjectCollection outTMemberEntry, String billNo, DynamicObject project){
                    // 外部人员明细为空时不校验
                    if (CollectionUtils.isEmpty(outTMemberEntry)) {
                        // A null or empty external entry has nothing to compare.
                        return;
                    }
                    // 获取申请加入团队外部申请填报人
                    int line = 1;
                    for (DynamicObject targetObj : outTMemberEntry) {
                        DynamicObject targetMember = targetObj.getDynamicObject("outpartner");
                        DynamicObject targetRole = targetObj.getDynamicObject("outroleobj");
                        DynamicObject targetBizPartner = targetObj.getDynamicObject("outbizparter");
                        // 校验是否存在重复信息
                        long count = outTMemberEntry.stream().filter(itemObj -> {
                            DynamicObject member = itemObj.getDynamicObject("outpartner");
                            DynamicObject role = itemObj.getDynamicObject("outroleobj");
                            DynamicObject bizPartner = itemObj.getDynamicObject("outbizparter");
                            return objEquals(targetMember, member) && objEquals(targetRole, role)
                                    && objEquals(targetBizPartner, bizPartner);
                        }).count();
                        if (count > 1) {
                            this.addErrorMessage(
                                    dataEntity, String.format(
                                            ResManager.loadKDString("单据编号：%1$s，申请明细-外部人员（姓名：%2$s；角色：%3$s；商务伙伴：%4$s），存在与第%5$s行重复的记录。",
                                                    "AddTmemberOp_11", "pmgt-pmas-opplugin", new Object[0]),
                                            billNo, targetMember.getString("name"),
                                            targetRole.getString("name"),
                                            targetBizPartner.getString("name"), line));
                            // The first duplicate ends the whole external check, so later rows are
                            // not examined.
                            return;
                        }

                        // 项目、人员和角色都不为空时，校验此项目的外部团队中是否存在此人员
                        if (project != null && targetMember != null && targetRole != null) {
                            boolean exists = ProjectApprovalHelper.existsOutMember(targetMember, targetRole, project);
                            if (exists) {
                                this.addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString(
                                                        "单据编号：%1$s，申请明细-外部人员（姓名：%2$s；角色：%3$s；商务伙伴：%4$s）在最新外部项目团队中已存在，请从申请明细中移除。",
                                                        "AddTmemberOp_12", "pmgt-pmas-opplugin",
                                                        new Object[0]),
                                                billNo, targetMember.getString("name"),
                                                targetRole.getString("name"),
                                                targetBizPartner != null ? targetBizPartner.getString("name") : ""));
                                // As with duplicates, the first row found in the team ends the
                                // check.
                                return;
                            }
                        }
                        line++;
                    }
            }

            /**
             * 两个动态对象是否相等
             */
            protected boolean objEquals(DynamicObject source,DynamicObject target){
                   // Compares by primary key; null on either side counts as not equal, even when
                   // both sides are null.
                   return  source != null && target != null && source.getPkValue().equals(target.getPkValue());
            }
        });
    }
}
