/*
 * Exposes process definition operations as service endpoints. Each method reads request
 * parameters, hands the work to an injected repository, domain object or service, and wraps the
 * outcome in an APIResult. In the APIResult methods, any Exception thrown inside the try block
 * becomes an error result carrying the BPMN error code, and success sets a localized message. List
 * queries narrow the caller's filter with columns resolved through the form module's form and
 * business-object lookups. Export and import stage files in temporary directories that their
 * finally blocks remove, while bpmnXml and export write directly to the HTTP response.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.bpmn.api.IBpmDefinitionMgrService;
import com.lc.ibps.bpmn.api.IBpmDefinitionService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.domain.BpmFavorites;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.model.BpmDefCopyVo;
import com.lc.ibps.bpmn.persistence.model.BpmFavoritesVo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程定义 Provider
 *
 */
@Api(tags = "流程定义", value = "流程定义数据")
@Service
public class BpmDefinitionProvider extends GenericProvider implements IBpmDefinitionService, IBpmDefinitionMgrService {
    private BpmDefineRepository bpmDefineRepository;
    private BpmDefineService bpmDefineService;
    private IFormDefService formDefService;
    private IBoDefService boDefService;
    private IBpmDefineReader bpmDefineReader;
    /**
     * Domain object that carries the write operations here: save, copy, deploy, remove, import and
     * type changes all go through it, while reads and checks mostly go to bpmDefineRepository.
     */
    private BpmDefine bpmDefine;
    /**
     * Handles favorite lists; every call into it passes the current user's id, so favorites are
     * always scoped to the caller.
     */
    private BpmFavorites bpmFavorites;
    /**
     * Used only by checkPrintTempalteUsed.
     */
    private BpmDefineXmlRepository bpmDefineXmlRepository;


    /**
     * Setter injection; the remaining setters follow the same pattern, one per collaborator field.
     */
    @Autowired
    public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
        this.bpmDefineRepository = bpmDefineRepository;
    }

    @Autowired
    public void setBpmDefineService(BpmDefineService bpmDefineService) {
        this.bpmDefineService = bpmDefineService;
    }

    @Autowired
    public void setFormDefService(IFormDefService formDefService) {
        this.formDefService = formDefService;
    }

    @Autowired
    public void setBoDefService(IBoDefService boDefService) {
        this.boDefService = boDefService;
    }

    @Autowired
    public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
        this.bpmDefineReader = bpmDefineReader;
    }

    @Autowired
    public void setBpmDefine(BpmDefine bpmDefine) {
        this.bpmDefine = bpmDefine;
    }

    @Autowired
    public void setBpmFavorites(BpmFavorites bpmFavorites) {
        this.bpmFavorites = bpmFavorites;
    }

    @Autowired
    public void setBpmDefineXmlRepository(BpmDefineXmlRepository bpmDefineXmlRepository) {
        this.bpmDefineXmlRepository = bpmDefineXmlRepository;
    }

    @ApiOperation(value = "流程定义列表(分页)", notes = "根据传入参数查询，并返回流程定义列表")
    @Override
    public APIResult<APIPageList<BpmDefinePo>> query(
            @ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
            @RequestBody(required = true) APIRequest request) {
        // Filled either with the page list or, from the catch block, with the BPMN error state; it
        // is returned in both cases.
        APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
        try {
            // Base filter built from the request's parameters, sorts and paging; the steps below
            // only add conditions and a default sort to it.
            QueryFilter queryFilter = getQueryFilter(request);
            // Empty-string defaults let the isNotBlank checks below run without null handling.
            String formKey = RequestUtil.getString(request, "formKey", "");
            String boId = RequestUtil.getString(request, "boId", "");
            String filter = RequestUtil.getString(request, "filter", "");
            // A form key wins over a directly passed boId: when formKey is given, boId is
            // overwritten with the BO bound to that form. Example: formKey f1 with boId b2 filters
            // on f1's BO, and b2 is ignored.
            if (StringUtil.isNotBlank(formKey)) {
                APIResult<FormBoPo> formBoResult = formDefService.getFormBoByFormKey(formKey);
                // A failed lookup is rethrown with the remote state and cause so the catch block
                // reports it instead of querying without the BO condition.
                if (!formBoResult.isSuccess()) {
                    throw new NotRequiredI18nException(formBoResult.getState(), formBoResult.getCause());
                }
                FormBoPo formBo = formBoResult.getData();
                boId = formBo.getBoId();
            }
            // The BO id is resolved to its code and version, and both become equality conditions,
            // so only definitions bound to that exact BO version are listed.
            if (StringUtil.isNotBlank(boId)) {
                APIResult<BoDefPo> boDefResult = boDefService.get(boId);
                if (!boDefResult.isSuccess()) {
                    throw new NotRequiredI18nException(boDefResult.getState(), boDefResult.getCause());
                }
                BoDefPo boDefPo = boDefResult.getData();
                queryFilter.addFilterWithRealValue("BO_CODE_", boDefPo.getCode(), boDefPo.getCode(), QueryOP.EQUAL);
                queryFilter.addFilterWithRealValue("BO_VERSION_", boDefPo.getVersion(), boDefPo.getVersion(), QueryOP.EQUAL);
            }

            // filter holds definition keys to exclude; the value goes to the NOTIN condition
            // unchanged, so its list format is whatever QueryFilter expects.
            if (StringUtil.isNotBlank(filter)) {
                queryFilter.addFilterWithRealValue("DEF_KEY_", filter, filter, QueryOP.NOTIN);
            }
            queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);//只查询主流程

            // 未指定排序时，默认按更新时间降序
            List<FieldSort> fieldSorts = queryFilter.getFieldSortList();
            // The default descending update-time sort is added only when the caller sent no sort,
            // so an explicit sort is never overridden.
            if (BeanUtils.isEmpty(fieldSorts)) {
                fieldSorts = new ArrayList<FieldSort>();
                fieldSorts.add(new DefaultFieldSort("update_time_", Direction.fromString("desc")));
                queryFilter.setFieldSortList(fieldSorts);
            }
            User curUser = ContextUtil.getCurrentUser();
            // Super-user visibility needs both conditions: the user must be super, and the
            // request's isSuper flag, which defaults to true, must not be false. Example: a super
            // user sending isSuper=false gets the same restricted view as a normal user.
            Boolean isSuper = curUser.isSuper() && RequestUtil.getBoolean(request, "isSuper", true);
            // This overload receives the user id and super flag, so any per-user visibility
            // restriction is applied inside the repository.
            List<BpmDefinePo> bpmDefineList = bpmDefineRepository.query(queryFilter, curUser.getUserId(), isSuper);
            // Wraps the repository's list in the API page structure; paging was already part of
            // the filter.
            APIPageList<BpmDefinePo> apiPageList = getAPIPageList(bpmDefineList);
            result.setData(apiPageList);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.query"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "查询", notes = "根据id查询")
    @Override
    public APIResult<BpmDefinePo> get(
            @ApiParam(name = "defId", value = "查询id", required = true)
            @RequestParam(name = "defId", required = true) String defId) {
        APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
        try {
            // There is no not-found check here; whatever the repository returns becomes the result
            // data.
            BpmDefinePo bpmDefine = bpmDefineRepository.get(defId);
            result.setData(bpmDefine);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "根据流程定义key查询", notes = "根据流程定义key查询")
    @Override
    public APIResult<BpmDefinePo> getByDefKey(
            @ApiParam(name = "defKey", value = "流程定义key", required = true)
            @RequestParam(name = "defKey", required = true) String defKey) {
        APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
        try {
            // As in get, the repository's return value is passed through unchanged, including for
            // unknown keys.
            BpmDefinePo bpmDefine = bpmDefineRepository.getByDefKey(defKey);
            result.setData(bpmDefine);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "根据流程定义key查询", notes = "根据流程定义key查询")
    @Override
    public APIResult<BpmDefinePo> getCallActByDefKey(
            @ApiParam(name = "defKey", value = "流程定义key", required = true)
            @RequestParam(name = "defKey", required = true) String defKey,
            @ApiParam(name = "parentDefId", value = "主流程主键", required = false)
            @RequestParam(name = "parentDefId", required = false) String parentDefId,
            @ApiParam(name = "parentNodeId", value = "主流程节点", required = false)
            @RequestParam(name = "parentNodeId", required = false) String parentNodeId
    ) {
        APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
        try {
            // parentDefId and parentNodeId are optional and may reach the repository as null; the
            // last two arguments are fixed to null and false.
            BpmDefinePo po = bpmDefineRepository.getCallActByDefKey(defKey, parentDefId, parentNodeId, null, false);
            result.setData(po);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }


    @ApiOperation(value = "保存【流程定义】信息", notes = "保存【流程定义】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> save(
            @ApiParam(name = "bpmDefinePo", value = "保存的数据", required = true)
            @RequestBody(required = true) BpmDefinePo bpmDefinePo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Validation and persistence happen inside the domain object; the success message is
            // set only if this call returns without throwing.
            bpmDefine.save(bpmDefinePo);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.save"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "复制【流程定义】信息", notes = "复制一条数据，用新的key保存", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> copy(
            @ApiParam(name = "bpmDefCopyVo", value = "流程定义复制对象", required = true)
            @RequestBody(required = true) BpmDefCopyVo bpmDefCopyVo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // The source definition is copied under the new key and name, with the current user's
            // id passed along; the trailing two arguments are always null from this endpoint.
            bpmDefine.copy(bpmDefCopyVo.getOldDefId(), bpmDefCopyVo.getNewDefKey(), bpmDefCopyVo.getNewDefName(), ContextUtil.getCurrentUserId(), null, null);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.copy"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "检查流程定义是否存在", notes = "检查流程定义是否存在")
    @Override
    public APIResult<Boolean> isDefKeyExists(
            @ApiParam(name = "defId", value = "defId", required = false)
            @RequestParam(name = "defId", required = false) String defId,
            @ApiParam(name = "defKey", value = "defKey", required = true)
            @RequestParam(name = "defKey", required = true) String defKey) {
        APIResult<Boolean> result = new APIResult<Boolean>();
        try {
            // defId is optional and may be passed as null; the boolean is returned unchanged as
            // the result data.
            boolean defKeyExists = bpmDefineRepository.isDefKeyExists(defId, defKey);
            result.setData(defKeyExists);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "删除", notes = "批量删除【流程定义】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> remove(
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String[] defIds) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // No request is passed, so this filter carries no caller conditions; it is only
            // context for the delete check.
            QueryFilter queryFilter = getQueryFilter();
            User curUser = ContextUtil.getCurrentUser();
            // Runs before the removal. If it throws, the catch block is reached and removeByDefIds
            // is never called, so none of the given definitions are removed.
            bpmDefineRepository.cannotDelete(queryFilter, curUser.getUserId(), curUser.isSuper(), defIds);

            bpmDefine.removeByDefIds(defIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.remove"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "清除测试状态流程的测试数据", notes = "清除测试状态流程的测试数据", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> cleanData(
            @ApiParam(name = "defId", value = "defId", required = true)
            @RequestParam(name = "defId", required = true) String defId) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // All the clean-up logic lives in the service; this endpoint only supplies the
            // definition id and reports the outcome.
            bpmDefineService.cleanData(defId);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.cleanData"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "设置分类", notes = "设置分类", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> setCategory(
            @ApiParam(name = "typeId", value = "类型id", required = true)
            @RequestParam(name = "typeId", required = true) String typeId,
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String[] defIds
    ) {
        APIResult<Void> result = new APIResult<Void>();
        // Arrays.asList gives a fixed-size list view over the request array, which is all
        // updateDefineTypeAll receives.
        List<String> list = Arrays.asList(defIds);
        try {
            // Every id in the list is assigned the same type id in one call.
            bpmDefine.updateDefineTypeAll(typeId, list);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.setCategory"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "返回流程设计生成的", notes = "返回流程设计生成的")
    @Override
    public void bpmnXml(
            @ApiParam(name = "defId", value = "defId", required = true)
            @RequestParam(name = "defId", required = true) String defId,
            @ApiParam(name = "type", value = "type类型", required = true)
            @RequestParam(name = "type", required = true) String type) {
        // The content type and charset are set before getWriter is called, because the servlet
        // writer takes its encoding from the response at that moment.
        getResponse().setContentType("text/xml;charset=utf-8");
        try {
            PrintWriter writer = getResponse().getWriter();
            // The definition is loaded with the second argument true, the same way deploy loads
            // it.
            BpmDefinePo po = bpmDefineRepository.getByDefId(defId, true);
            String xml = "";
            // A case-insensitive "bpmn" returns the BPMN XML, and every other value returns the
            // definition XML. Example: "BPMN" gives getBpmnXml, while "def" or "xyz" give
            // getDefXml.
            if (type.equalsIgnoreCase("bpmn")) {
                xml = po.getBpmnXml();
            } else {
                xml = po.getDefXml();
            }
            writer.print(xml);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @ApiOperation(value = "发布流程定义", notes = "发布流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> deploy(
            @ApiParam(name = "defId", value = "defId", required = true)
            @RequestParam(name = "defId", required = true) String defId) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // The read is bracketed by setForUpdate and removeForUpdate, so the mode set on the
            // shared repository covers only this getByDefId call, and later reads through the
            // repository run without it.
            bpmDefineRepository.setForUpdate();
            BpmDefinePo bpmDefinition = bpmDefineRepository.getByDefId(defId, true);
            bpmDefineRepository.removeForUpdate();
            // Deployment gets the freshly loaded definition, not a client-supplied object.
            bpmDefine.deploy(bpmDefinition);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.deploy"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "导出流程定义对象", notes = "导出格式为*.zip的流程定义对象，zip文件包含多个xml文件，每一个xml文件都是一个流程定义对象")
    @Override
    public APIResult<Void> export(
            @ApiParam(name = "ids", value = "ids", required = true)
            @RequestParam(name = "ids", required = true) String[] ids
    ) {
        APIResult<Void> result = new APIResult<Void>();
        // Declared outside the try so the finally block can clean up whatever paths were assigned
        // before a failure.
        String realFilePath = null;
        String zipFilePath = null;
        try {
            List<String> idList = Arrays.asList(ids);
            // Staging happens under the application's temporary directory, resolved to a real
            // filesystem path.
            String rootRealPath = AppFileUtil.getRealPath(StringUtil.build("/", AppFileUtil.TEMP_PATH));
            // A fresh unique id gives every export its own directory, bpmDef_ followed by the id,
            // so concurrent exports do not overwrite each other's files.
            String uuid = UniqueIdUtil.getId();
            String fileName = StringUtil.build("bpmDef_", uuid);
            realFilePath = StringUtil.build(rootRealPath, File.separator, fileName);
            // The repository writes the selected definitions as files into the staging directory.
            bpmDefineRepository.export(idList, realFilePath);
            ZipUtil.zip(realFilePath, true);
            String zipFileName = StringUtil.build(fileName, ".zip");
            zipFilePath = StringUtil.build(rootRealPath, File.separator, zipFileName);
            // The zip is streamed directly into the HTTP response. On success the returned
            // APIResult carries no message, since the response body is the file.
            com.lc.ibps.base.web.util.RequestUtil.downLoadFile(getRequest(), getResponse(), zipFilePath, zipFileName);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            // Cleanup runs after both success and failure. The zip check is nested because
            // zipFilePath is only assigned after realFilePath, so it can never be set while
            // realFilePath is still null.
            if (realFilePath != null) {
                File dir = new File(realFilePath);
                if (dir.exists()) {
                    FileUtil.deleteDir(dir);
                }
                if (zipFilePath != null) {
                    File zip = new File(zipFilePath);
                    if (zip.exists()) {
                        FileUtil.deleteFile(zipFilePath);
                    }
                }
            }
        }
        return result;
    }


    @ApiOperation(value = "导入流程定义", notes = "导入流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> importBpm(
            @ApiParam(name = "multipartFile", value = "multipartFile文件", required = true)
            @RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile) {
        APIResult<Void> result = new APIResult<Void>();
        String unZipFilePath = null;
        try {
            // The upload is extracted into a temporary directory whose path is returned and later
            // removed in finally.
            unZipFilePath = AppFileUtil.unZipFile(multipartFile);
            // The import runs as the current user.
            bpmDefine.importBpm(unZipFilePath, ContextUtil.getCurrentUserId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.importBpm"));
        } catch (Exception e) {
            // Uses setDeepExceptionResult, unlike the other endpoints, which use
            // setExceptionResult.
            setDeepExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            try {
                // If unZipFile failed, unZipFilePath is still null, and new File(null) throws a
                // NullPointerException; the surrounding catch absorbs it so cleanup never replaces
                // the result already set.
                File unZipDir = new File(unZipFilePath);
                if (unZipDir.exists()) {
                    FileUtil.deleteDir(unZipDir);
                }
            } catch (Exception e) {
                //上面的异常异常处理已经写入异常信息，只需要保证删除，不需要写logger
            }
        }
        return result;
    }

    @ApiOperation(value = "导入流程定义", notes = "导入流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> importBpm(
            @ApiParam(name = "multipartFile", value = "multipartFile文件", required = true)
            @RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile,
            @ApiParam(name = "isClear", value = "isClear", required = false)
            @RequestParam(name = "isClear", required = false, defaultValue = "false") Boolean isClear,
            @ApiParam(name = "typeId", value = "分类类型Id", required = false)
            @RequestParam(name = "typeId", required = false) String typeId) {
        APIResult<Void> result = new APIResult<Void>();
        String unZipFilePath = null;
        try {
            // Same staging and cleanup flow as the single-argument importBpm.
            unZipFilePath = AppFileUtil.unZipFile(multipartFile);
            // isClear defaults to false and typeId is optional, so typeId can reach the domain
            // import as null.
            bpmDefine.importBpm(unZipFilePath, ContextUtil.getCurrentUserId(), isClear, typeId);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.importBpm"));
        } catch (Exception e) {
            setDeepExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            try {
                File unZipDir = new File(unZipFilePath);
                if (unZipDir.exists()) {
                    FileUtil.deleteDir(unZipDir);
                }
            } catch (Exception e) {
                //上面的异常异常处理已经写入异常信息，只需要保证删除，不需要写logger
            }
        }
        return result;
    }

    @ApiOperation(value = "挂起流程定义", notes = "挂起流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> suspend(
            @ApiParam(name = "defId", value = "defId", required = true)
            @RequestParam(name = "defId", required = true) String defId,
            @ApiParam(name = "cascade", value = "cascade", required = true)
            @RequestParam(name = "cascade", required = true) Boolean cascade) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // cascade is required and passed through unchanged; the third argument is always null
            // from this endpoint.
            bpmDefineService.suspendProcDefById(defId, cascade, null);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.suspend"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "恢复流程定义", notes = "恢复流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> recover(
            @ApiParam(name = "defId", value = "defId", required = true)
            @RequestParam(name = "defId", required = true) String defId,
            @ApiParam(name = "cascade", value = "cascade", required = true)
            @RequestParam(name = "cascade", required = true) Boolean cascade) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Mirrors suspend: same arguments, with the recover call in place of suspend.
            bpmDefineService.recoverProcDefById(defId, cascade, null);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.recover"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "批量挂起流程定义", notes = "批量挂起流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> batchSuspend(
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String defIds,
            @ApiParam(name = "cascade", value = "cascade", required = true)
            @RequestParam(name = "cascade", required = true) Boolean cascade) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Unlike remove and setCategory, defIds arrives here as one String, not an array, so
            // any splitting of several ids is left to the service.
            bpmDefineService.batchSuspendProcDefById(defIds, cascade, null);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.batchSuspend"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "批量恢复流程定义", notes = "批量恢复流程定义", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> batchRecover(
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String defIds,
            @ApiParam(name = "cascade", value = "cascade", required = true)
            @RequestParam(name = "cascade", required = true) Boolean cascade) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Takes the same single-string defIds as batchSuspend and passes it through unchanged.
            bpmDefineService.batchRecoverProcDefById(defIds, cascade, null);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.batchRecover"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "流程收藏", notes = "流程收藏", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> saveFavorites(
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String[] defIds) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Favorites are stored against the current user's id; the caller cannot name another
            // user.
            bpmFavorites.saveFavorites(ContextUtil.getCurrentUserId(), defIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.saveFavorites"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "取消流程收藏", notes = "取消流程收藏", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> removeFavorites(
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String[] defIds) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Removal is likewise limited to the current user's favorites for the given ids.
            bpmFavorites.removeFavorites(ContextUtil.getCurrentUserId(), defIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.removeFavorites"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "流程收藏更新", notes = "流程收藏更新", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> saveFavorites(
            @ApiParam(name = "bpmFavoritesVo", value = "流程收藏业务数据操作对象", required = true)
            @RequestBody(required = true) BpmFavoritesVo bpmFavoritesVo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // An empty object skips the update but still returns success. The message reuses the
            // sortFavorites key.
            if (BeanUtils.isNotEmpty(bpmFavoritesVo)) {
                bpmFavorites.saveFavorites(ContextUtil.getCurrentUserId(), bpmFavoritesVo);
            }
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.sortFavorites"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "流程收藏排序", notes = "流程收藏排序", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
    @Override
    public APIResult<Void> sortFavorites(
            @ApiParam(name = "sort", value = "sort", required = false)
            @RequestParam(name = "sort", required = false, defaultValue = "up") String sort,
            @ApiParam(name = "defIds", value = "defIds", required = true)
            @RequestParam(name = "defIds", required = true) String[] defIds) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // sort defaults to "up" when omitted; any other value is passed through unchanged for
            // the domain object to interpret.
            bpmFavorites.sortFavorites(ContextUtil.getCurrentUserId(), sort, defIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.sortFavorites"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "检查流程定义是否存在", notes = "检查流程定义是否存在")
    @Override
    public APIResult<Boolean> checkExist(
            @ApiParam(name = "defId", value = "defId", required = false)
            @RequestParam(name = "defId", required = false) String defId,
            @ApiParam(name = "defKey", value = "defKey", required = false)
            @RequestParam(name = "defKey", required = false) String defKey
    ){
        APIResult<Boolean> result = new APIResult<Boolean>();
        try {
            BpmDefinePo po = null;
            // defId takes precedence over defKey. If both are blank, po stays null and the result
            // is false with the not-found message.
            if (StringUtil.isNotBlank(defId)) {
                po = bpmDefineRepository.getByDefId(defId);
            } else if (StringUtil.isNotBlank(defKey)) {
                po = bpmDefineRepository.getByDefKey(defKey);
            }

            // The data is true or false; only the false case also sets a message.
            if (BeanUtils.isNotEmpty(po)) {
                result.setData(true);
            } else {
                result.setData(false);
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.checkExist"));
            }
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "根据表单key查询流程定义", notes = "根据表单key查询流程定义")
    @Override
    public APIResult<APIPageList<BpmDefinePo>> queryByFormKey(
            @ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
            @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
        try {
            // No page is passed when the filter is built, so the repository returns every match.
            // Paging has to wait until after the in-memory form filtering below, or pages would
            // come back partly empty.
            DefaultPage page = null;
            String formKey = RequestUtil.getString(request, "formKey");
            // A blank form key is rejected before any query, since every definition would
            // otherwise be read and compared against it.
            if (StringUtil.isBlank(formKey)) {
                throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getCode(), StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getText());
            }

            QueryFilter queryFilter = getQueryFilter(request.getParameters(), request.getSorts(), page);
            List<BpmDefinePo> bpmDefinePoList = this.bpmDefineRepository.query(queryFilter);
            List<BpmDefinePo> resultList = new ArrayList<BpmDefinePo>();
            IBpmProcDefine<IBpmProcExtendDefine> bpmProcDefine = null;
            IBpmProcExtendDefine bpmProcExtendDefine = null;
            IExtForm globalForm = null;
            for (BpmDefinePo bpmDefinePo : bpmDefinePoList) {
                // Each candidate's parsed definition is read separately, so the cost grows with
                // the number of rows the request filter returns.
                bpmProcDefine = bpmDefineReader.getBpmProcDefine(bpmDefinePo.getDefId());
                // Definitions with no parsed model or no global form are skipped rather than
                // treated as errors.
                if (BeanUtils.isEmpty(bpmProcDefine)) {
                    continue;
                }

                bpmProcExtendDefine = bpmProcDefine.getBpmProcExtendDefine();
                globalForm = bpmProcExtendDefine.getGlobalForm();
                if (BeanUtils.isEmpty(globalForm)) {
                    continue;
                }

                // The comparison is an exact, case-sensitive match between the form key and the
                // global form's value.
                if (formKey.equals(globalForm.getFormValue())) {
                    resultList.add(bpmDefinePo);
                }
            }

            APIPageList<BpmDefinePo> data = null;
            // Without a requested page, the whole filtered list is returned.
            if (BeanUtils.isEmpty(request.getRequestPage())) {
                data = getAPIPageList(resultList);
            } else {
                // Paging is applied in memory to the filtered list, and the filtered size is
                // passed as the total. Example: if 40 rows are loaded and 25 match the form, the
                // total handed to buildList is 25.
                data = getAPIPageList(PageUtil.buildList(resultList, request.getRequestPage().getPageNo(),request.getRequestPage().getLimit(),resultList.size()));
            }
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @ApiOperation(value = "根据boCode查询流程定义", notes = "根据boCode查询流程定义")
    @Override
    public APIResult<APIPageList<BpmDefinePo>> queryByBoCode(
            @ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
            @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
        try {
            // As in queryByFormKey, the filter has no paging, so the full match list is loaded and
            // paged in memory at the end.
            DefaultPage page = null;
            String boCode = RequestUtil.getString(request, "boCode");
            if (StringUtil.isBlank(boCode)) {
                throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_BO_CODE_NOT_EMPTY.getCode(), StateEnum.ERROR_BPMN_DEFINITION_BO_CODE_NOT_EMPTY.getText());
            }

            QueryFilter queryFilter = getQueryFilter(request.getParameters(), request.getSorts(), page);
            // The BO is looked up by code first, because both its code and version are needed as
            // query conditions.
            APIResult<BoDefPo> boDefineResult = this.boDefService.getByCode(boCode);
            // A failed remote lookup is rethrown with its own state and cause; a successful lookup
            // with no data gets the separate BO-not-exist error, formatted with the requested
            // code.
            if (boDefineResult.isFailed()) {
                throw new NotRequiredI18nException(boDefineResult.getState(),boDefineResult.getCause());
            }

            BoDefPo boDefPo = boDefineResult.getData();
            if (BeanUtils.isEmpty(boDefPo)) {
                throw new BaseException(StateEnum.ERROR_FORM_BO_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(),boCode),boCode);
            }
            // The conditions use the code and version of the returned BO, so only definitions
            // bound to that version are listed.
            queryFilter.addFilterWithRealValue("BO_CODE_", boDefPo.getCode(), boDefPo.getCode(), QueryOP.EQUAL);
            queryFilter.addFilterWithRealValue("BO_VERSION_", boDefPo.getVersion(), boDefPo.getVersion(), QueryOP.EQUAL);
            List<BpmDefinePo> bpmDefinePoList = bpmDefineRepository.query(queryFilter);
            APIPageList<BpmDefinePo> data = null;
            if (BeanUtils.isEmpty(request.getRequestPage())) {
                data = getAPIPageList(bpmDefinePoList);
            } else {
                // Same in-memory paging as queryByFormKey, with the total taken from the
                // repository's full list.
                data = getAPIPageList(PageUtil.buildList(bpmDefinePoList, request.getRequestPage().getPageNo(),request.getRequestPage().getLimit(),bpmDefinePoList.size()));
            }
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    @Override
    @ApiOperation(value = "检查打印模板时是否被引用", notes = "检查打印模板时是否被引用")
    public APIResult<Boolean> checkPrintTempalteUsed(
            @ApiParam(name = "ids", value = "ids", required = true)
            @RequestParam(name = "ids", required = true) String[] ids
    ){
        APIResult<Boolean> result = new APIResult<Boolean>();
        try {
            // The repository's boolean for all the given ids becomes the result data unchanged.
            result.setData(bpmDefineXmlRepository.checkPrintTempalteUsed(ids));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
}
