/*
 * Expands a smart CLI definition into a flat list of rendered device command lines, bracketed by
 * start and end delimiter lines. The parser supplies a tree of enabled line blocks, and
 * resolveSmartLineBlock walks it recursively, once for each variable set of a head line, while a
 * per-call stack of ResolveLineInfo entries holds the ancestor lines, their variable maps and
 * their secret names. Each rendered line uses variables merged from all ancestors plus its own,
 * and a second render with secrets replaced by a mask value fills a real-to-masked map. The negate
 * path runs the same walk over the negate blocks, with variable sets in reverse order. The public
 * getResolved and getMasked methods render one line against one variable set, with no tree, stack
 * or skip checks.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.backend.cli.smartcli.SmartCliLineParser;
import com.cisco.ngfw.onbox.backend.cli.smartcli.SmartCliLineParser.SmartLineBlock;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Holds no per-call state beyond the injected parser; the ancestor stack is created fresh inside
 * each resolve call, so separate calls never share it.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartCliLineResolver extends LineTemplateResolverBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartCliLineResolver.class);
    /**
     * Separator used to build the parent prefix that a child's qualified path must start with.
     */
    private static final String QUALIFIER_PATH_SEP = "/";

    /*
     * The following class defines a data structure to hold relevant
     * information of a parent line to be used for resolving its child lines.
     */
    public static class ResolveLineInfo {

        // 父行的SmartCLILine实体对象
        private Line line;
        // 父行通过变量集合解析成的*变量转换映射表*
        private Map<String, Object> lineVariableMap;
        // 父行的 SECRET 类型变量名列表
        private List<String> lineSecretNames;
        // 父行的*变量集合索引*
        private int variableSetIndex;

        /**
         * Snapshot of one ancestor line pushed while its children are resolved. The map and secret
         * list belong to this line's own variable set only, not merged with its ancestors, because
         * every merge walks the whole stack again. The index points into the line's variable-set
         * collection in original order, or is -1 when the line has none.
         */
        public ResolveLineInfo(Line line, Map<String, Object> lineVariableMap, List<String> lineSecretNames, int variableSetIndex) {
            this.line = line;
            this.lineVariableMap = lineVariableMap;
            this.lineSecretNames = lineSecretNames;
            this.variableSetIndex = variableSetIndex;
        }

        public Line getLine() {
            return line;
        }

        public Map<String, Object> getLineVariableMap() {
            return lineVariableMap;
        }

        public List<String> getLineSecretNames() {
            return lineSecretNames;
        }

        public int getVariableSetIndex() {
            return variableSetIndex;
        }
    }

    /**
     * Supplies the enabled block trees for both the normal and the negate expansion; set once by
     * the constructor.
     */
    private SmartCliLineParser smartCliLineParser;

    /**
     * Constructor injection of the only collaborator.
     */
    @Autowired
    public SmartCliLineResolver(SmartCliLineParser parser) {
        smartCliLineParser = parser;
    }

    /**
     * 解析生成展开的 *部署CLI行（deployCLiLine）* 列表，并输出到 realCliLines 列表中。
     * @param smartCli Smart CLI 实体
     * @param realCliLines Smart CLI 命令下实际解析的部署CLI命令列表
     * @param realToMaskedLineMap CLI命令列表的隐藏命令映射表
     * @param deltaCliRuntime DELTA CLI Context
     */
    public void resolveCliLines(SmartCLI smartCli, List<CliLine> realCliLines, Map<String, String> realToMaskedLineMap,
                                DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) throws SmartCliLineParser.InvalidSmartLineException {
        // 收集 Head-Line 的树结构子块(SmartCliLineParser.SmartLineBlock= > {Child Line BLock} )
        List<SmartLineBlock> enabledBlocks = smartCliLineParser.collectEnabledBlocksForCli(smartCli);
        // The delimiter lines are added at level 0 before and after all content, so the smart
        // CLI's output is always bracketed, even when no block is enabled.
        String startLine = LinaCliDelimiterUtils.getSmartCliStartLine(smartCli.getUuid(), smartCli.getName());
        CliLine startCliLine = new CliLine(0, startLine, CliLine.CommandType.SMART_CMD);
        realCliLines.add(startCliLine);
        // *父行信息列表*
        List<ResolveLineInfo> parentLineInfoStack = new ArrayList<>(5);
        // 解析生成展开的*部署CLI行（deployCLiLine）* 列表
        for (SmartLineBlock smartLineBlock : enabledBlocks) {
            // The same stack is reused for every top-level block; it is empty again after each one
            // because doResolveSmartLineBlock pops exactly what it pushes.
            resolveSmartLineBlock(smartLineBlock,  // 单个 Head-Line 的树形结构块
                    parentLineInfoStack,  // 空的*父行信息列表*
                    realCliLines,  // SmartLineBlock ==解析{因子和子行}=> realCliLine (cliLine)
                    realToMaskedLineMap, deltaCliRuntime, isForDeploying, false);
        }
        // Closes the bracket opened by the start line, after every block has been rendered.
        String endLine = LinaCliDelimiterUtils.getSmartCliEndLine(smartCli.getUuid(), smartCli.getName());
        CliLine endCliLine = new CliLine(0, endLine, CliLine.CommandType.SMART_CMD);
        realCliLines.add(endCliLine);
    }

    /**
     * 解析单个 Head-Line 的树形结构块(SmartCliLineParser.SmartLineBlock => realCliLine (cliLine) )
     * @param smartLineBlock 单个 Head-Line 的树形结构块
     * @param parentLineInfoStack *父行信息列表*
     * @param realCliLines Smart CLI 命令下实际解析的部署CLI命令列表
     * @param realToMaskedLineMap CLI命令列表的隐藏命令映射表
     * @param deltaCliRuntime Delta CLI 的 context 环境
     * @param isForDeploying 是否为了部署？
     * @param isForNegateLine 是否为了部署NegativeCLI命令？
     */
    private void resolveSmartLineBlock(SmartLineBlock smartLineBlock,
                                       List<ResolveLineInfo> parentLineInfoStack,
                                       List<CliLine> realCliLines,
                                       Map<String, String> realToMaskedLineMap,
                                       DeltaCliRuntime deltaCliRuntime, boolean isForDeploying, boolean isForNegateLine) {
        // Rebuilt for each variable set, so a set never sees values left over from a sibling set.
        Map<String, Object> lineVariableMap = null;
        List<String> lineSecretNames = null;
        // smartLine/cliLine
        Line headLine = smartLineBlock.getHeadLine();
        // A head line with several variable sets renders itself, and its whole child subtree, once
        // per set. Each child then keeps only the sets whose qualified path sits under the current
        // parent set.
        if (headLine.getSmartCLIVariableSets() != null &&
                !headLine.getSmartCLIVariableSets().isEmpty()) {
            // cliLine下的所有 variableSets
            List<SmartCLIVariableSet> varSetList = new ArrayList<>(headLine.getSmartCLIVariableSets());
            // Negate output walks the sets last to first. The copy is reversed, so the line's own
            // collection is left in its order.
            if (isForNegateLine) {
                Collections.reverse(varSetList);
            }
            // Starts at -1 because it is incremented at the top of the loop, so the first set gets
            // index 0.
            int index = -1;
            // 遍历当前行下的所有 varSets
            for (SmartCLIVariableSet variableSet : varSetList) {
                index++;
                // 反向遍历时换算回原始列表中的索引
                int origVariableSetIndex = (isForNegateLine) ? (varSetList.size() - 1 - index) : index;
                lineVariableMap = new HashMap<>();
                lineSecretNames = new ArrayList<>();
                // 获取 当前行下的所有 VARs
                extractLineVariables(variableSet,   // 取当前 varSet
                        lineVariableMap,            // varName->varValue
                        deltaCliRuntime,            // DeltaCli Context
                        isForDeploying,             // 是否为部署CLI展开？
                        lineSecretNames);           // SecretName 列表
                // 解析当前行
                doResolveSmartLineBlock(smartLineBlock,         // 当前 headline 配置树
                        parentLineInfoStack,
                        lineVariableMap,                        // 当前 varSet 下的 varMap
                        lineSecretNames,                        // 当前 varSet 下的 SecretName 列表
                        realCliLines,                           // 解析部署CLI行列表 *realcliLine*
                        realToMaskedLineMap,
                        deltaCliRuntime,
                        isForDeploying,
                        isForNegateLine,
                        origVariableSetIndex);
            }
        } else {  // cli/smartLine无 varSets
            // No variable sets: the line renders once with only inherited variables, and index -1
            // makes shouldSkipResolveBlock return false at once.
            lineVariableMap = new HashMap<>(0);
            lineSecretNames = new ArrayList<>(0);
            doResolveSmartLineBlock(smartLineBlock,
                    parentLineInfoStack,
                    lineVariableMap,
                    lineSecretNames,
                    realCliLines,
                    realToMaskedLineMap,
                    deltaCliRuntime, isForDeploying, isForNegateLine, -1);
        }
    }

    /**
     * Skip rendering of line based on variableSets of current line,
     * variableSets of parent line and qualifier-path of current line.
     */
    protected static boolean shouldSkipResolveBlock(SmartLineBlock smartLineBlock,
                                                    List<ResolveLineInfo> parentLineInfoStack,
                                                    int variableSetIndex) {
        // block(smartLine)/Head-Line配置--当前行
        Line headLine = smartLineBlock.getHeadLine();
        // The collection is copied into a list only so the set can be fetched by position; the
        // index must refer to the collection's own iteration order.
        SmartCLIVariableSet variableSet = null;
        if (variableSetIndex > -1) {
            List<SmartCLIVariableSet> varSets = new ArrayList<>(headLine.getSmartCLIVariableSets());
            variableSet = varSets.get(variableSetIndex);
        }
        // 当前Head-Line没有 varSets
        if (variableSet == null) {
            // Lines without a variable set are always rendered.
            LOGGER.info("Empty variableSets on SmartCLI Line: {}", headLine.getCliLine());
            // 解析当前 Head- Line
            return false;
        }
        // 当前*变量集合*为禁用状态时，*跳过解析*。
        if (variableSet.getEnabled() == null || !variableSet.getEnabled()) {
            LOGGER.debug("VariableSet at index {} is disabled on line: {}", variableSetIndex, headLine.getCliLine());
            return true;
        }
        // QualifierPath--当前行
        String thisQualifierPath = variableSet.getQualifiedPath();
        // Head-Line的无效QualifierPath[null,",\s+"]
        if (StringUtils.isBlank(thisQualifierPath)) {
            // A set with no qualified path is not tied to any parent set, so it renders under
            // every parent set.
            LOGGER.info("VariableSet at index {} has blank qualifier-path on line: {}", variableSetIndex, headLine.getCliLine());
            // 解析当前 Head- Line
            return false;
        }
        // Trimmed so surrounding whitespace cannot break the prefix test below.
        thisQualifierPath = thisQualifierPath.trim();
        // 父行Line信息列表[顶层为空]
        if (parentLineInfoStack.isEmpty()) {
            // Top-level lines have no parent to match against, so they are never skipped by path.
            LOGGER.debug("Parent line-stack is empty for line: {}", headLine.getCliLine());
            return false;
        }
        // 获取ParentHead-Line与ParentVarSets
        ResolveLineInfo parentLineInfo = parentLineInfoStack.get(parentLineInfoStack.size() - 1);
        Line parentLine = parentLineInfo.getLine();
        SmartCLIVariableSet parentVariableSet = null;
        if (parentLineInfo.getVariableSetIndex() > -1) {
            List<SmartCLIVariableSet> parentVarSets = new ArrayList<>(parentLine.getSmartCLIVariableSets());
            parentVariableSet = parentVarSets.get(parentLineInfo.getVariableSetIndex());
        }
        // A parent rendered without a variable set (index -1) places no restriction on its
        // children.
        if (parentVariableSet == null) {
            LOGGER.info("Parent line has empty variableSets. parentLine={}, thisLine={}",
                    parentLine.getCliLine(), headLine.getCliLine());
            return false;
        }
        // 父行的QualifierPath是否有效
        String parentQualifierPath = parentVariableSet.getQualifiedPath();
        if (StringUtils.isBlank(parentQualifierPath)) {
            LOGGER.info("Parent line at varSetIndex {} has blank qualifierPath. parentLine={}, thisLine={}",
                    parentLineInfo.getVariableSetIndex(), parentLine.getCliLine(), headLine.getCliLine());
            return false;
        }
        parentQualifierPath = parentQualifierPath.trim();
        // Builds the prefix that marks a child set as belonging to this parent set.
        StringBuilder prefixSb = new StringBuilder(parentQualifierPath);
        // Adds a separator only when it is missing, so "/a" and "/a/" both yield "/a/" before the
        // self id.
        if (!parentQualifierPath.endsWith(QUALIFIER_PATH_SEP)) {
            // Ensure parent qualifierPath ends with '/'
            prefixSb.append(QUALIFIER_PATH_SEP);
        }
        // prefix: parentQualifierPath + "/" + parentSelfId + "/"
        prefixSb.append(parentVariableSet.getSelfId()).append(QUALIFIER_PATH_SEP);
        // Example: parent path "/a" with self id "p1" gives prefix "/a/p1/". A child path
        // "/a/p1/x" matches and renders; "/a/p2/x" or "/a/p1" does not match and the child is
        // skipped for this parent set.
        if (thisQualifierPath.startsWith(prefixSb.toString())) {
            LOGGER.debug("Qualifier path matches, thisQualifierPath={}, parentQualifierPath={}",
                    thisQualifierPath, parentQualifierPath);
            return false;
        }
        LOGGER.debug("Qualifier path mismatches, thisQualifierPath={}, parentQualifierPath={}",
                thisQualifierPath, parentQualifierPath);
        // A mismatch skips this head line and its whole subtree for this variable set only; other
        // sets of the same line are checked separately.
        return true;
    }

    /**
     * 解析单个 Head-Line 的树形结构块中某个 varSet 配置对应的部署CLI
     * @param smartLineBlock         当前 headline 配置树
     * @param parentLineInfoStack    *父行信息列表*
     * @param lineVariableMap        当前 varSet 下的 varMap
     * @param lineSecretNames        当前 varSet 下的 SecretName 列表
     * @param realCliLines           解析部署CLI后的命令行列表（输出）
     * @param realToMaskedLineMap    CLI命令列表的隐藏命令映射表（输出）
     * @param deltaCliRuntime        DeltaCli Context
     * @param isForDeploying         是否为了部署？
     * @param isForNegateLine        是否为部署NegativeCLI命令？
     * @param variableSetIndex       当前 varSet 在 Head-Line 中的索引值[-1,0,1,...]
     */
    private void doResolveSmartLineBlock(SmartLineBlock smartLineBlock,
                                         List<ResolveLineInfo> parentLineInfoStack,
                                         Map<String, Object> lineVariableMap,
                                         List<String> lineSecretNames,
                                         List<CliLine> realCliLines,
                                         Map<String, String> realToMaskedLineMap,
                                         DeltaCliRuntime deltaCliRuntime,
                                         boolean isForDeploying,
                                         boolean isForNegateLine,
                                         int variableSetIndex) {
        // block流式的Head-Line配置
        Line headLine = smartLineBlock.getHeadLine();
        // 跳过当前 Headline 的"下子树"解析
        if (shouldSkipResolveBlock(smartLineBlock, parentLineInfoStack, variableSetIndex)) {
            // When a block is skipped, none of its child blocks are visited for this set either.
            LOGGER.info("Skip resolving SmartLineBlock. variableSetIndex={}, head-line: {}",
                    variableSetIndex, headLine.getCliLine());
            return;
        }
        // 合并当前行与父行的 VarMap/SecretNames
        Map<String, Object> mergedVarMap = mergeVariableMap(lineVariableMap, parentLineInfoStack);
        List<String> mergedSecretNames = mergeSecretNames(lineSecretNames, parentLineInfoStack);
        // Negate mode renders the line's negate template and tags the result with the negate
        // command type. The normal path uses the plain CLI template and does not consult the
        // deploy line.
        String rawCliLine = (isForNegateLine) ? headLine.getNegateCliLine() : headLine.getCliLine();
        CliLine.CommandType commandType = (isForNegateLine) ? CliLine.CommandType.SMART_CMD_NEGATE : CliLine.CommandType.SMART_CMD;
        // 展开当前行对应的"部署CLI命令"（CLI转换成部署CLI）
        String renderedRealLine = renderLine(rawCliLine, mergedVarMap);
        // The head line's level is carried onto the output line, keeping its place in the nesting.
        CliLine cliLine = new CliLine(headLine.getLevel(), renderedRealLine, commandType);
        realCliLines.add(cliLine);
        // The masked render is done only when this line or any ancestor has secret variables;
        // otherwise the real line has nothing to hide.
        if (mergedSecretNames.size() > 0) {
            Map<String, Object> mergedMaskedMap = mergeMaskedVariableMap(lineVariableMap, lineSecretNames, parentLineInfoStack);
            String renderedMaskedLine = renderLine(rawCliLine, mergedMaskedMap);
            // An entry is added only when masking changed the text, for example when the secret
            // variable does not appear in the template. Entries are keyed by the real text, so two
            // identical real lines share one entry.
            if (!renderedMaskedLine.equals(renderedRealLine)) {
                realToMaskedLineMap.put(renderedRealLine, renderedMaskedLine);
            }
        }
        // 以当前行为父行，递归解析子块
        if (smartLineBlock.getChildBlocks().size() > 0) {
            // Pushes this line's own, unmerged values; the children's merge pulls them back from
            // the stack.
            ResolveLineInfo currentLineInfo = new ResolveLineInfo(smartLineBlock.getHeadLine(),
                    lineVariableMap, lineSecretNames, variableSetIndex);
            parentLineInfoStack.add(currentLineInfo);
            for (SmartLineBlock childBlock : smartLineBlock.getChildBlocks()){
                resolveSmartLineBlock(childBlock,
                        parentLineInfoStack,
                        realCliLines,
                        realToMaskedLineMap,
                        deltaCliRuntime, isForDeploying, isForNegateLine
                );
            }
            // Pops this line after all children so siblings and later blocks see the stack as it
            // was before this block.
            parentLineInfoStack.remove(parentLineInfoStack.size() - 1);
        }
    }

    private Map<String, Object> mergeVariableMap(Map<String, Object> lineVariableMap,
                                                 List<ResolveLineInfo> parentLineInfoStack) {
        // Fills from the outermost ancestor inward and applies the current line last, so nearer
        // definitions win. Example: parent x=1 and child x=2 render x as 2.
        Map<String, Object> mergedMap = new HashMap<>();
        for (ResolveLineInfo lineInfo : parentLineInfoStack) {
            mergedMap.putAll(lineInfo.getLineVariableMap());
        }
        mergedMap.putAll(lineVariableMap);
        return mergedMap;
    }

    private Map<String, Object> mergeMaskedVariableMap(Map<String, Object> lineVariableMap,
                                                       List<String> lineSecretNames,
                                                       List<ResolveLineInfo> parentLineInfoStack) {
        // One masked instance is shared by every secret key in the result.
        Secret maskedSecret = newSecretWithMaskValue();
        Map<String, Object> mergedMap = new HashMap<>();
        for (ResolveLineInfo parentLineInfo : parentLineInfoStack) {
            Map<String, Object> parentVariableMap =  parentLineInfo.getLineVariableMap();
            List<String> parentSecretNames = parentLineInfo.getLineSecretNames();
            // Each level first copies its plain values and then overwrites its own secret names. A
            // deeper level that defines the same name without marking it secret replaces the mask
            // with its plain value.
            mergedMap.putAll(parentVariableMap);
            for (String key : parentSecretNames) {
                mergedMap.put(key, maskedSecret);
            }
        }
        // for thisLine varSet Map
        mergedMap.putAll(lineVariableMap);
        for (String key : lineSecretNames) {
            mergedMap.put(key, maskedSecret);
        }
        return mergedMap;
    }

    private List<String> mergeSecretNames(List<String> lineSecretNames,
                                                         List<ResolveLineInfo> parentLineInfoStack) {
        // Duplicates are kept; the caller only checks whether the list is empty.
        List<String> mergedList = new ArrayList<>(lineSecretNames);
        for (ResolveLineInfo parentLineInfo : parentLineInfoStack) {
            mergedList.addAll(parentLineInfo.getLineSecretNames());
        }
        return mergedList;
    }

    /**
     * 与 {@link #resolveCliLines} 方法相对应，反向解析生成展开的 *反操作部署CLI行（deployCLiLine）* 列表，并输出到 realCliLines 列表中。
     * @param smartCli Smart CLI 实体
     * @param realCliLines Smart CLI 命令下实际解析的部署CLI命令列表
     * @param realToMaskedLineMap CLI命令列表的隐藏命令映射表
     * @param deltaCliRuntime Delta CLI Context
     * @param isForDeploying 是否为了部署？
     */
    public void resolveNegateCliLines(SmartCLI smartCli, List<CliLine> realCliLines,
                                      Map<String, String> realToMaskedLineMap,
                                      DeltaCliRuntime deltaCliRuntime, boolean isForDeploying)
            throws SmartCliLineParser.InvalidSmartLineException {
        // Same bracket-and-walk sequence as resolveCliLines, but over the negate block set, with
        // negate delimiters and isForNegateLine true all the way down the recursion.
        List<SmartLineBlock> enabledBlocks = smartCliLineParser.collectEnabledBlocksForNegateCli(smartCli);
        String startLine = LinaCliDelimiterUtils.getSmartCliNegateStartLine(smartCli.getUuid(), smartCli.getName());
        CliLine startCliLine = new CliLine(0, startLine, CliLine.CommandType.SMART_CMD_NEGATE);
        realCliLines.add(startCliLine);
        List<ResolveLineInfo> parentLineInfoStack = new ArrayList<>(5);
        for (SmartLineBlock smartLineBlock : enabledBlocks) {
            resolveSmartLineBlock(smartLineBlock, parentLineInfoStack, realCliLines, realToMaskedLineMap, deltaCliRuntime, isForDeploying, true);
        }
        String endLine = LinaCliDelimiterUtils.getSmartCliNegateEndLine(smartCli.getUuid(), smartCli.getName());
        CliLine endCliLine = new CliLine(0, endLine, CliLine.CommandType.SMART_CMD_NEGATE);
        realCliLines.add(endCliLine);
    }

    /**
     * Used by the tree walk: every variable in the set is added with its default value, and the
     * output map and secret list are filled in place.
     */
    protected void extractLineVariables(SmartCLIVariableSet smartCLIVariableSet, Map<String, Object> outputMap,
                                        DeltaCliRuntime deltaCliRuntime, boolean isForDeploying, List<String> secretVarNames) {
        for (SmartCLIVariable variable : smartCLIVariableSet.getSmartCLIVariables()) {
            addVariableToMap(variable, variable.getDefaultValue(), outputMap, deltaCliRuntime, isForDeploying, secretVarNames);
        }
    }

    /*
     * For unified API calls, use the methods defined below.
     */

    private Map<String, Object> computeVariableMap(SmartCLIVariableSet variableSet, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Uses the overload that takes no default value and no secret list; secrets are handled
        // afterwards in computeMaskedVariableMap.
        Map<String, Object> variableMap = new HashMap<>();
        variableSet.getSmartCLIVariables().forEach(v -> addVariableToMap(v, variableMap, deltaCliRuntime, isDeploying));
        return variableMap;
    }

    private Map<String, Object> computeMaskedVariableMap(SmartCLIVariableSet variableSet, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        Map<String, Object> variableMap = computeVariableMap(variableSet, deltaCliRuntime, isDeploying);
        // Collects variables whose type is SECRET so their rendered values can be hidden.
        List<SmartCLIVariable> secretVariables = variableSet.getSmartCLIVariables().stream().
                filter(v -> v.getVariableType() == VariableType.SECRET).collect(Collectors.toList());
        if (!secretVariables.isEmpty()) {
            // Overwrites each secret's real value by name with a new masked secret, so the masked
            // render never contains the real secret.
            secretVariables.forEach(v -> variableMap.put(v.getName(), newSecretWithMaskValue()));
        }
        return variableMap;
    }

    private String getCommandLine(Line line) {
        // Prefers the deploy line and falls back to the plain CLI line when no deploy line is set.
        return Optional.ofNullable(line.getDeployCliLine()).orElse(line.getCliLine());
    }

    private String getNegateCommandLine(Line line) {
        // When no negate template is set, the negation is built by prefixing "no " to the command
        // line. Example: "logging enable" becomes "no logging enable".
        return Optional.ofNullable(line.getNegateCliLine()).orElse("no " + getCommandLine(line));
    }

    /**
     * Renders a single line against a single set, with no ancestor variables, no enabled check and
     * no qualified-path check.
     */
    public String getResolvedLine(Line line, SmartCLIVariableSet variableSet, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        return renderLine(getCommandLine(line), computeVariableMap(variableSet, deltaCliRuntime, isDeploying));
    }

    public String getResolvedNegateLine(Line line, SmartCLIVariableSet variableSet,
                                        DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Same as getResolvedLine but renders the explicit or derived negate template.
        return renderLine(getNegateCommandLine(line), computeVariableMap(variableSet, deltaCliRuntime, isDeploying));
    }

    public String getMaskedLine(Line line, SmartCLIVariableSet variableSet, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Renders the command line with secret variables replaced by the mask value.
        return renderLine(getCommandLine(line), computeMaskedVariableMap(variableSet, deltaCliRuntime, isDeploying));
    }

    public String getMaskedNegateLine(Line line, SmartCLIVariableSet variableSet, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Masked form of the negate line, using the same negate fallback as getResolvedNegateLine.
        return renderLine(getNegateCommandLine(line), computeMaskedVariableMap(variableSet, deltaCliRuntime, isDeploying));
    }

}
