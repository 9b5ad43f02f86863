/*
 * Bridges Jira to a remote client over an encrypted, length-prefixed socket protocol. An HTTP
 * request authenticates a Jira user, opens a non-blocking socket to the host named in the request
 * and starts a set of threads for that connection. The Incoming thread decodes packets into
 * RenrevikMessage trees, and the Processor thread or a per-task TaskProcessor calls the
 * RenrevikFunctionImpl method named by each message, by reflection. Replies, and any messages
 * raised during a call, go back through the out queue to the Outgoing thread. An event thread
 * replays Jira issue events, and a poller thread compares configuration snapshots to send one
 * configChanged notice. Each servlet holds one long-lived global connection plus any temporary
 * ones, all guarded by functionImplLock.
 */
package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.project.version.VersionStore;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.seraph.auth.AuthenticationContext;
import com.pyxis.greenhopper.GreenHopper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import se.renrevik.integrations.jira.plugins.RenrevikIntegration.RenrevikIntegrationConfig;
import se.renrevik.integrations.jira.plugins.RenrevikIntegration.RenrevikIntegrationConfigKey;
import se.renrevik.net.CryptoSetupException;
import se.renrevik.net.InternalErrorException;
import se.renrevik.net.SecurePacketWrapper;

/**
 * Servlet and Spring bean holding the injected Jira components that every new RenrevikFunctionImpl
 * is built from, and the connections opened through service. The container calls service per
 * request; destroy, which satisfies both the servlet and the DisposableBean contracts, stops every
 * connection.
 */
public class RenrevikServiceImpl extends HttpServlet implements InitializingBean, DisposableBean
{
	/**
	 * Injected components kept only so LoginRet can hand them to each new RenrevikFunctionImpl;
	 * four of them are not injected but looked up in the constructor.
	 */
	private RenrevikVersionSpecificImp versionSpecific;
	private CustomFieldManager customFieldManager;
	private FieldLayoutManager fieldLayoutManager;
	private IssueIndexManager issueIndexManager;
	private DefaultIndexManager defaultIndexManager;
	private OptionsManager optionsManager;
	private IssueManager issueManager;
	private ProjectManager projectManager;
	private ProjectComponentManager projectComponentManager;
	private SearchProvider searchProvider;
	private ConstantsManager constantsManager;
	private IssueTypeSchemeManager issueTypeSchemeManager;
	private WorkflowManager workflowManager;
	private VersionManager versionManager;
	private ApplicationProperties applicationProperties;
	private IssueFactory issueFactory;
	private CommentManager commentManager;
	private PropertiesManager propertiesManager;
	private SubTaskManager subTaskManager;
	private IssueLinkManager issueLinkManager;
	private JiraAuthenticationContext jiraAuthenticationContext;
	private TranslationManager translationManager;
	private FieldConfigSchemeManager fieldConfigSchemeManager;
	private JiraContextTreeManager jiraContextTreeManager;
	private ChangeHistoryManager changeHistoryManager;
	private BuildUtilsInfo buildUtilsInfo;
	/**
	 * Stored under a different name from the injected UserManager parameter, and passed on under
	 * that name by LoginRet.
	 */
	private UserManager jiraUserManager;
	private PermissionManager permissionManager;
	private LoginService loginService;
	private AttachmentManager attachmentManager;
	private GreenHopper greenHopper;
	private PluginAccessor pluginAccessor;
	private VersionStore versionStore;
	private SearchRequestManager searchRequestManager;
	private AuthenticationContext authenticationContext;
	private PermissionSchemeManager permissionSchemeManager;

	private static final long serialVersionUID = 1L;

	/**
	 * Stores every injected component, then fills the four fields that are not parameters:
	 * propertiesManager from the versionSpecific instance, and the other three through the static
	 * getComponent lookup.
	 */
	public RenrevikServiceImpl(
			RenrevikVersionSpecificImp versionSpecific,
			CustomFieldManager customFieldManager,
			FieldLayoutManager fieldLayoutManager,
			IssueIndexManager issueIndexManager,
			UserManager jiraUserManager,
			OptionsManager optionsManager,
			IssueManager issueManager,
			ProjectManager projectManager,
			ProjectComponentManager projectComponentManager,
			SearchProvider searchProvider,
			ConstantsManager constantsManager,
			IssueTypeSchemeManager issueTypeSchemeManager,
			WorkflowManager workflowManager,
			VersionManager versionManager,
			ApplicationProperties applicationProperties,
			BuildUtilsInfo buildUtilsInfo,
			IssueFactory issueFactory,
			CommentManager commentManager,
			SubTaskManager subTaskManager,
			IssueLinkManager issueLinkManager,
			JiraAuthenticationContext jiraAuthenticationContext,
			TranslationManager translationManager,
			FieldConfigSchemeManager fieldConfigSchemeManager,
			ChangeHistoryManager changeHistoryManager,
			PermissionManager permissionManager,
			LoginService loginService,
			AttachmentManager attachmentManager,
			PluginAccessor pluginAccessor,
			GreenHopper greenHopper,
			SearchRequestManager searchRequestManager,
			AuthenticationContext authenticationContext,
			PermissionSchemeManager permissionSchemeManager)
	{
		this.versionSpecific=versionSpecific;
		this.customFieldManager=customFieldManager;
		this.fieldLayoutManager=fieldLayoutManager;
		this.issueIndexManager=issueIndexManager;
		this.optionsManager=optionsManager;
		this.issueManager=issueManager;
		this.projectManager=projectManager;
		this.projectComponentManager=projectComponentManager;
		this.searchProvider=searchProvider;
		this.constantsManager=constantsManager;
		this.issueTypeSchemeManager=issueTypeSchemeManager;
		this.workflowManager=workflowManager;
		this.versionManager=versionManager;
		this.applicationProperties=applicationProperties;
		this.issueFactory=issueFactory;
		this.commentManager=commentManager;
		this.subTaskManager=subTaskManager;
		this.issueLinkManager=issueLinkManager;
		this.jiraAuthenticationContext=jiraAuthenticationContext;
		this.translationManager=translationManager;
		this.fieldConfigSchemeManager=fieldConfigSchemeManager;
		this.authenticationContext=authenticationContext;
		this.permissionSchemeManager=permissionSchemeManager;
		this.changeHistoryManager=changeHistoryManager;
		this.buildUtilsInfo=buildUtilsInfo;
		this.jiraUserManager=jiraUserManager;
		this.permissionManager=permissionManager;
		this.loginService=loginService;
		this.attachmentManager=attachmentManager;
		this.pluginAccessor=pluginAccessor;
		this.greenHopper=greenHopper;
		this.searchRequestManager=searchRequestManager;

		propertiesManager = versionSpecific.getPropertiesManager();
		defaultIndexManager = RenrevikVersionSpecificImp.getComponent(DefaultIndexManager.class);
		jiraContextTreeManager = RenrevikVersionSpecificImp.getComponent(JiraContextTreeManager.class);
		versionStore = RenrevikVersionSpecificImp.getComponent(VersionStore.class);
	}

	/**
	 * Null-aware equality with no reason tracking: two nulls are equal, exactly one null is
	 * unequal, otherwise the left object's equals decides. RenrevikMessage.equals relies on it,
	 * and for the TreeMap of children that equals call recurses into each child's equals.
	 */
	@SuppressWarnings("unchecked")
	private static boolean safeEquals(Object _Left, Object _Right)
	{
		if(_Left == null)
		{
			if(_Right==null)
				return true;
			else
				return false;
		}
		else if(_Right == null)
			return false;
		else
			return _Left.equals(_Right);
	}

	/**
	 * Collects text describing why two snapshots differ. Nested comparisons append their own
	 * reason before the enclosing one adds its own, so the list runs innermost first; the config
	 * poller reverses it before sending.
	 */
	class ChangePollerChangeReason
	{
		ArrayList<String> m_Reasons = new ArrayList<String>();

		void addReason(String _Reason)
		{
			m_Reasons.add(_Reason);
		}
	}

	/**
	 * Compares two maps entry by entry in iteration order, so equal contents only line up when
	 * both maps order their keys the same way, as the TreeMaps used here do. It stops at the first
	 * difference. Example: {a=1, b=2} against {a=1, c=2} fails on the second key, adding "MapKey:
	 * !_Left.equals(_Right)" and then "Map key differs (b != c)".
	 */
	@SuppressWarnings("unchecked")
	private static boolean safeEqualsMap(Map _Left, Map _Right, ChangePollerChangeReason _Reason)
	{
		Iterator iLeft = _Left.entrySet().iterator();
		Iterator iRight = _Right.entrySet().iterator();
		while(iLeft.hasNext() && iRight.hasNext())
		{
			Entry Left = (Entry)iLeft.next();
			Entry Right = (Entry)iRight.next();
			if(!safeEquals(Left.getKey(), Right.getKey(), _Reason, "MapKey"))
			{
				_Reason.addReason("Map key differs (" + Left.getKey().toString() + " != " + Right.getKey().toString() + ")");
				return false;
			}
			// The key is passed as context so a value difference names the entry it belongs to.
			if(!safeEquals(Left.getValue(), Right.getValue(), _Reason, "MapValue", Left.getKey()))
			{
				_Reason.addReason("Map value differs");
				return false;
			}
		}
		// The loop has ended, so at least one iterator is exhausted; entries left on either side
		// mean the sizes differ.
		if(iLeft.hasNext())
		{
			if(!iRight.hasNext())
			{
				_Reason.addReason("Map left has more entries than right");
				return false;
			}
		}
		else if(iRight.hasNext())
		{
			_Reason.addReason("Map right has more entries than left");
			return false;
		}
		return true;
	}

	/**
	 * Same lockstep walk as safeEqualsMap, but for collections: elements are matched by position
	 * in iteration order, and a length difference is reported once the shorter side runs out.
	 */
	@SuppressWarnings("unchecked")
	private static boolean safeEqualsCollection(Collection _Left, Collection _Right, ChangePollerChangeReason _Reason)
	{
		Iterator iLeft = _Left.iterator();
		Iterator iRight = _Right.iterator();
		while(iLeft.hasNext() && iRight.hasNext())
		{
			Object Left = iLeft.next();
			Object Right = iRight.next();
			if(!safeEquals(Left, Right, _Reason, "CollectionEntry"))
			{
				_Reason.addReason("Collection entry differs");
				return false;
			}
		}
		if(iLeft.hasNext())
		{
			if(!iRight.hasNext())
			{
				_Reason.addReason("Collection left has more entries than right");
				return false;
			}
		}
		else if(iRight.hasNext())
		{
			_Reason.addReason("Collection right has more entries than left");
			return false;
		}
		return true;
	}

	/**
	 * Core comparison used by the change poller. Branches are tried in order: nulls, two Maps, two
	 * Collections, two ReasonComparable objects, then plain equals. Containers and
	 * ReasonComparable objects come before plain equals so that nested differences are described
	 * field by field. On failure it appends one reason naming _Location, plus _Context when given,
	 * after whatever reasons the nested comparison already added, and returns false.
	 */
	@SuppressWarnings("unchecked")
	private static boolean safeEquals(Object _Left, Object _Right, ChangePollerChangeReason _Reason, String _Location, Object _Context)
	{
		if(_Left == null)
		{
			if(_Right==null)
				return true;
			else
			{
				if(_Context != null)
					_Reason.addReason(_Location + " (" + _Context.toString() + "): !_Left && _Right");
				else
					_Reason.addReason(_Location + ": !_Left && _Right");
				return false;
			}
		}
		else if(_Right == null)
		{
			if(_Context != null)
				_Reason.addReason(_Location + " (" + _Context.toString() + "): _Left && !_Right");
			else
				_Reason.addReason(_Location + ": _Left && !_Right");
			return false;
		}
		else if((_Left instanceof Map) && (_Right instanceof Map))
		{
			if(!safeEqualsMap((Map)_Left, (Map)_Right, _Reason))
			{
				if(_Context != null)
					_Reason.addReason(_Location + " (" + _Context.toString() + "): Map differs");
				else
					_Reason.addReason(_Location + ": Map differs");
				return false;
			}
		}
		else if((_Left instanceof Collection) && (_Right instanceof Collection))
		{
			if(!safeEqualsCollection((Collection)_Left, (Collection)_Right, _Reason))
			{
				if(_Context != null)
					_Reason.addReason(_Location + " (" + _Context.toString() + "): Collection differs");
				else
					_Reason.addReason(_Location + ": Collection differs");
				return false;
			}
		}
		else if((_Left instanceof ReasonComparable) && (_Right instanceof ReasonComparable))
		{
			if(!((ReasonComparable)_Left).equals(_Right, _Reason))
			{
				if(_Context != null)
					_Reason.addReason(_Location + " (" + _Context.toString() + "): !_Left.equals(_Right, _Reason)");
				else
					_Reason.addReason(_Location + ": !_Left.equals(_Right, _Reason)");
				return false;
			}
		}
		else
		{
			if(!_Left.equals(_Right))
			{
				if(_Context != null)
					_Reason.addReason(_Location + " (" + _Context.toString() + "): !_Left.equals(_Right)");
				else
					_Reason.addReason(_Location + ": !_Left.equals(_Right)");
				return false;
			}
		}
		return true;
	}

	/**
	 * Comparison without context, for fields that are not map values.
	 */
	private static boolean safeEquals(Object _Left, Object _Right, ChangePollerChangeReason _Reason, String _Location)
	{
		return safeEquals(_Left, _Right, _Reason, _Location, null);
	}

 	private static Logger logger = LoggerFactory.getLogger(RenrevikServiceImpl.class);
 	
	/**
	 * Lock for globalFunctionImpl, tempFunctionImpls and deleteOrphanedIssuesSleepAmount updates;
	 * taken by clear, DeleteRenrevikConnection and the login paths in service.
	 */
	public Object functionImplLock = new Object();
	/**
	 * The single non-temporary connection; a later non-temporary login stops it and puts its own
	 * RenrevikFunctionImpl in its place.
	 */
	public RenrevikFunctionImpl globalFunctionImpl = null;
	/**
	 * Temporary connections; clear sets this to null, so every reader checks for null first.
	 */
	public List<RenrevikFunctionImpl> tempFunctionImpls = new ArrayList<RenrevikFunctionImpl>();

	/**
	 * Walks to the innermost cause and formats it as "<class> : <message>", with a null message
	 * shown as empty and, when asked, the stack trace after CRLF. Example: a RuntimeException
	 * wrapping IOException("boom") yields "class java.io.IOException : boom".
	 */
	public static String getExceptionError(Throwable e, boolean bStackTrace)
	{
		for(; e.getCause() != null; e = e.getCause()) {
		}
		
		String message = e.getMessage();

		if(message == null)
			message = "";

		if(!bStackTrace)
			return e.getClass().toString() + " : " + message ;
		else
		{
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			return e.getClass().toString() +" : " + message + "\r\n" + result.toString();
		}
	}

	/**
	 * Dumps every live thread as its name, id in parentheses, then one indented line per stack
	 * frame. Lock data is gathered by dumpAllThreads but not printed. The header line follows the
	 * same "<class> : <message>" shape as getExceptionError.
	 */
	public static String getAllThreadsCallstack()
	{
	    ThreadMXBean bean = ManagementFactory.getThreadMXBean( );
	    ThreadInfo[ ] infos = bean.dumpAllThreads( true, true );

	    StringBuilder builder = new StringBuilder();
	    for (ThreadInfo info : infos)
	    {
	        StackTraceElement[ ] elems = info.getStackTrace( );
	        builder.append(info.getThreadName());
	        builder.append(" (");
	        builder.append(info.getThreadId());
	        builder.append(")\r\n");
	        for (StackTraceElement element : elems)
	        {
	        	builder.append("    ");
	        	builder.append(element);
	        	builder.append("\r\n");
	        }
	    }
	    return "class AllThreads : AllThreads\r\n" + builder.toString();
	}
	/**
	 * Caller must hold functionImplLock; both callers do. It calls stop(0) on each temporary
	 * function impl and then empties the list, and it does nothing once clear has set the list to
	 * null.
	 */
	void clearTempFunctionImpls()
	{
		if(tempFunctionImpls != null)
		{
			for(RenrevikFunctionImpl funcImpl : tempFunctionImpls)
			{
				funcImpl.stop(0);
			}
			tempFunctionImpls.clear();
		}
	}

	/**
	 * Stops the global and all temporary function impls under the lock. Setting tempFunctionImpls
	 * to null afterwards makes later clearTempFunctionImpls and DeleteRenrevikConnection calls
	 * skip the list.
	 */
	public void clear()
	{
		synchronized(functionImplLock)
		{
			if(globalFunctionImpl != null)
				globalFunctionImpl.stop(0);
			globalFunctionImpl = null;
			clearTempFunctionImpls();
			tempFunctionImpls = null;
		}
	}

	/**
	 * One method serves both the servlet container and the Spring DisposableBean callback, since
	 * both are named destroy.
	 */
	public void destroy()
	{
		clear();
	}

	/**
	 * Required by InitializingBean; all setup happens in the constructor.
	 */
	public void afterPropertiesSet() throws Exception
	{
	}

	/**
	 * Also stops the connections when the servlet object is collected, then always runs the
	 * superclass finalizer.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			clear();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Equality that records why two objects differ; safeEquals checks for it before falling back
	 * to plain equals.
	 */
	public static interface ReasonComparable
	{
		boolean equals(Object _Other, ChangePollerChangeReason _Reason);
	}

	/**
	 * Tree node used both as the wire format and as the data returned by function calls: a string
	 * value plus children keyed by string. Children live in a TreeMap, so encoding, printing and
	 * comparison all see them in ascending key order.
	 */
	public static class RenrevikMessage implements ReasonComparable
	{
		/**
		 * Leaves m_Value null. f_GetSize and the encoder treat null as empty, while toString
		 * prints it as the text null.
		 */
		public RenrevikMessage()
		{
			m_Children = new TreeMap<String, RenrevikMessage>();
		}
		public RenrevikMessage(String _Value)
		{
			m_Value = _Value;
			m_Children = new TreeMap<String, RenrevikMessage>();
		}
		public String m_Value;
		public TreeMap<String, RenrevikMessage> m_Children;

		/**
		 * Value and children are compared with the null-aware helper. The children TreeMap's
		 * equals calls equals on each child, so the whole subtree is compared.
		 */
		public boolean equals(Object _Other)
		{
			if(!(_Other instanceof RenrevikMessage))
				return false;
			RenrevikMessage Other = (RenrevikMessage)_Other;
			if(!safeEquals(m_Value, Other.m_Value))
				return false;
			if(!safeEquals(m_Children, Other.m_Children))
				return false;
			return true;
		}

		/**
		 * Same comparison as equals, but differences in the value or children are recorded in
		 * _Reason with the field name as location.
		 */
		public boolean equals(Object _Other, ChangePollerChangeReason _Reason)
		{
			if(!(_Other instanceof RenrevikMessage))
				return false;
			RenrevikMessage Other = (RenrevikMessage)_Other;
			if(!safeEquals(m_Value, Other.m_Value, _Reason, "RenrevikMessage::m_Value"))
				return false;
			if(!safeEquals(m_Children, Other.m_Children, _Reason, "RenrevikMessage::m_Children"))
				return false;
			return true;
		}

		/**
		 * Writes the quoted, Java-escaped value and CRLF; if there are children, a brace block at
		 * indent _Before holds one line per child, indented three more spaces: its quoted key, a
		 * space, then the child written recursively. Example: value a with child k=v prints "a",
		 * then {, then    "k" "v", then }.
		 */
		public void toString(StringBuilder _Builder, String _Before)
		{
			_Builder.append("\"");
			_Builder.append(StringEscapeUtils.escapeJava(m_Value));
			_Builder.append("\"\r\n");
			if(!m_Children.isEmpty())
			{
				_Builder.append(_Before);
				_Builder.append("{\r\n");
				String NextBefore = _Before + "   ";
				for(Entry<String, RenrevikMessage> Child : m_Children.entrySet())
				{
					_Builder.append(NextBefore);
					_Builder.append("\"");
					_Builder.append(StringEscapeUtils.escapeJava(Child.getKey()));
					_Builder.append("\" ");
					Child.getValue().toString(_Builder, NextBefore);
				}
				_Builder.append(_Before);
				_Builder.append("}\r\n");
			}
		}

		public String toString()
		{
			StringBuilder Ret = new StringBuilder();
			this.toString(Ret, "");
			return Ret.toString();
		}

		/**
		 * Upper bound on the encoded body size, used to allocate the send buffer: 4 bytes for the
		 * value length, 4 per UTF-16 char (UTF-8 never needs more than that), 4 for the child
		 * count, then per child 4 plus 4 per key char plus the child's own size. Example: value
		 * "ab" with no children gives 4+8+4 = 16, while the actual encoding takes 4+2+4 = 10.
		 */
		int f_GetSize()
		{
			int Ret = 0;
			Ret += 4;
			if(m_Value != null)
				Ret += m_Value.length() * 4;
			Ret += 4;
			for(Entry<String, RenrevikMessage> Child : m_Children.entrySet())
			{
				Ret += 4;
				Ret += Child.getKey().length() * 4;
				Ret += Child.getValue().f_GetSize();
			}
			return Ret;
		}

		/**
		 * Creates the child with this value, or overwrites only the value of an existing child so
		 * that its own children survive; returns the child either way.
		 */
		RenrevikMessage f_SetValue(String _Key, String _Value)
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			if(Ret == null)
			{
				Ret = new RenrevikMessage(_Value);
				m_Children.put(_Key, Ret);
			}
			else
				Ret.m_Value = _Value;
			return Ret;
		}

		/**
		 * Writes an error in place on this node: translationID, plus a "params" child whose
		 * entries are keyed "0", "1", ... by argument position. String arguments become "str"
		 * nodes and Long arguments become "int" nodes holding the decimal text. Any other type is
		 * skipped but still uses up its index. Example: ("ID", "x", 5L) gives params/0 =
		 * str{value=x} and params/1 = int{value=5}, whereas a plain int 5 boxes to Integer and
		 * leaves index 1 empty.
		 */
		void f_SetThisError(String _StringID, Object ... _Params)
		{
			f_SetValue("translationID", _StringID);
			if(_Params.length > 0)
			{
				int iParam = 0;
				RenrevikMessage Params = f_SetValue("params", "params");
				for(Object Param : _Params)
				{
					if(Param instanceof String)
					{
						RenrevikMessage Child = Params.f_SetValue(Integer.toString(iParam), "str");
						Child.f_SetValue("value", (String)Param);
					}
					else if(Param instanceof Long)
					{
						RenrevikMessage Child = Params.f_SetValue(Integer.toString(iParam), "int");
						Child.f_SetValue("value", Long.toString(((Long)Param).longValue()));
					}
					++iParam;
				}
			}
		}

		/**
		 * Reuses or creates the child under _Key and writes the error fields onto it, returning it
		 * so the caller can mark its value.
		 */
		RenrevikMessage f_SetError(String _Key, String _StringID, Object ... _Params)
		{
			RenrevikMessage Ret = f_CreateChild(_Key);
			Ret.f_SetThisError(_StringID, _Params);
			return Ret;
		}

		/**
		 * Returns the child's value, with a null value read as an empty string; throws when no
		 * child has that key.
		 */
		String f_GetValue(String _Key) throws Exception
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			if(Ret != null)
			{
				if(Ret.m_Value != null)
					return Ret.m_Value;
				else
					return "";
			}
			throw new Exception("No such value in message (" + _Key + ")");
		}

		/**
		 * Returns an existing child unchanged, contents included, or adds a new one whose value is
		 * an empty string.
		 */
		RenrevikMessage f_CreateChild(String _Key)
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			if(Ret != null)
				return Ret;
			Ret = new RenrevikMessage("");
			m_Children.put(_Key, Ret);
			return Ret;
		}

		/**
		 * Replaces the whole subtree under the key.
		 */
		void f_SetChild(String _Key, RenrevikMessage _Child)
		{
			m_Children.put(_Key, _Child);
		}

		/**
		 * Strict lookup that throws on a missing key; f_TryGetChild below returns null instead.
		 */
		RenrevikMessage f_GetChild(String _Key) throws Exception
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			if(Ret == null)
				throw new Exception("No such child in message (" + _Key + ")");
			return Ret;
		}

		RenrevikMessage f_TryGetChild(String _Key) throws Exception
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			return Ret;
		}
		/**
		 * Tests presence only; a child whose value is null still counts.
		 */
		boolean f_HasChild(String _Key)
		{
			RenrevikMessage Ret = m_Children.get(_Key);
			if(Ret == null)
				return false;
			return true;
		}
	}

	/**
	 * Collects errors and warnings as a message tree; bChanged records whether any were added
	 * since the last resetChanged.
	 */
	public static class RenrevikErrors
	{
		RenrevikErrors()
		{
		}

		RenrevikMessage errors = new RenrevikMessage("");
		boolean bChanged = false;

		/**
		 * Produces errors/<key>/<key>, with the inner node valued "error" and carrying
		 * translationID and params. Repeating a key overwrites translationID and the params it
		 * supplies; param entries at higher indexes from an earlier call stay in place.
		 */
		void addError(String _Key, String _StringID, Object ... _Params)
		{
			RenrevikMessage Child = errors.f_CreateChild(_Key);
			RenrevikMessage ErrorChild = Child.f_SetError(_Key, _StringID, _Params);
			ErrorChild.m_Value = "error";
			bChanged = true;
		}

		/**
		 * Same layout as addError with the marker "warning"; a warning on a key that already holds
		 * an error replaces the marker.
		 */
		void addWarning(String _Key, String _StringID, Object ... _Params)
		{
			RenrevikMessage Child = errors.f_CreateChild(_Key);
			RenrevikMessage ErrorChild = Child.f_SetError(_Key, _StringID, _Params);
			ErrorChild.m_Value = "warning";
			bChanged = true;
		}
		void resetChanged()
		{
			bChanged = false;
		}
		boolean getChanged()
		{
			return bChanged;
		}
		/**
		 * Looks at the collected entries, not at bChanged, so it stays false after resetChanged.
		 */
		boolean isEmpty()
		{
			return errors.m_Children.isEmpty();
		}
	}

	/**
	 * A message plus its id and the processing-queue id of the thread that built it. Outgoing
	 * writes that queue id first in each packet header.
	 */
	public static class RenrevikQueuedMessage
	{
		/**
		 * Per-thread queue id: Processor sets 1 and task processors set 2 upward, while every
		 * other thread, Incoming included, keeps the default 0.
		 */
		public static ThreadLocal<Integer> threadProcessingQueueID = new ThreadLocal<Integer>()
		{
			@Override protected Integer initialValue()
			{
				return Integer.valueOf(0);
			}
		};

		/**
		 * 0 for unsolicited messages, the request's id for replies, and 1 for the connect message
		 * and the internal disconnected markers.
		 */
		long messageID;
		int m_ProcessingQueue;
		RenrevikMessage message;

		/**
		 * The queue id is captured here, at construction time, so it reflects the building thread
		 * rather than the thread that later sends the message.
		 */
		RenrevikQueuedMessage()
		{
			messageID = 0;
			m_ProcessingQueue = threadProcessingQueueID.get().intValue();
			message = new RenrevikMessage();
		}

		RenrevikQueuedMessage(long messageID, RenrevikMessage message)
		{
			m_ProcessingQueue = threadProcessingQueueID.get().intValue();
			this.messageID = messageID;
			this.message = message;
		}
	}

	/**
	 * Started on a fresh thread by Incoming after the peer sends disconnect; Incoming returns
	 * right after starting it.
	 */
	private class DeleteRenrevikConnection implements Runnable
	{
		RenrevikFunctionImpl connection;
		DeleteRenrevikConnection(RenrevikFunctionImpl _connection)
		{
			connection = _connection;
		}

		@Override
		public void run()
		{
			synchronized (functionImplLock)
			{
				if(tempFunctionImpls != null)
				{
					// The match is by identity, and the loop breaks right after removing, so the
					// iterator is never advanced after the list has changed, which would otherwise
					// throw ConcurrentModificationException.
					for(RenrevikFunctionImpl funcImpl : tempFunctionImpls)
					{
						if(funcImpl == connection)
						{
							tempFunctionImpls.remove(connection);
							break;
						}
					}
				}
				// Runs whether or not the connection was found, so a global connection that sent
				// disconnect is stopped too.
				connection.stop(0);
			}
		}
	}

	/**
	 * One live link to the client: the socket, the packet wrapper, the in and out queues, and the
	 * threads that serve them. Nothing runs until start is called, and stop is the only shown way
	 * to end every thread.
	 */
	public class RenrevikConnection
	{
		/**
		 * The object whose public methods requests are dispatched to by name.
		 */
		public RenrevikFunctionImpl functionImpl;
		public boolean bTempConnection;
		/**
		 * Everything the Outgoing thread sends, in order. Replies, pings, errors and the
		 * disconnected marker all pass through here.
		 */
		private BlockingQueue<RenrevikQueuedMessage> out;
		/**
		 * Decoded requests waiting for the Processor thread; connect, disconnect and ping never
		 * reach it.
		 */
		private BlockingQueue<RenrevikQueuedMessage> in;
		/**
		 * Null unless the current thread installed a buffer. Processor, TaskProcessor and
		 * EventProcessor install one, so messages sent during a call are held back and sent after
		 * the call's reply. Any other thread sends straight to out.
		 */
		private ThreadLocal<Queue<RenrevikQueuedMessage>> outQueue = new ThreadLocal<Queue<RenrevikQueuedMessage>>()
		{
			@Override protected Queue<RenrevikQueuedMessage> initialValue()
			{
				return null;
			}
		};
        /**
         * Pairs an issue event with its forceUpdate set; both are handed unchanged to
         * processPendingIssueEvents.
         */
        public class LocalIssueEvent
        {
            IssueEvent issueEvent;
            Set<String> forceUpdate;

            LocalIssueEvent(IssueEvent _issueEvent, Set<String> _forceUpdate)
            {
            	issueEvent = _issueEvent;
            	forceUpdate = _forceUpdate;
            }
        }
        /**
         * Global-queue entry: fromThread is the thread that queued the event. An entry whose
         * issueEvent is null tells EventProcessor to finish.
         */
        private class PendingEvent
        {
            Thread fromThread;
            LocalIssueEvent issueEvent;

            PendingEvent(Thread _fromThread, LocalIssueEvent _issueEvent)
            {
            	fromThread = _fromThread;
            	issueEvent = _issueEvent;
            }
        }

        // If an issueEvent is queued from inside the EventDispatcher.dispatch it is queued here (and issued later by processPendingIssueEvents)
        private ThreadLocal<Queue<LocalIssueEvent>> pendingEventQueue = new ThreadLocal<Queue<LocalIssueEvent>>()
		{
			@Override protected Queue<LocalIssueEvent> initialValue()
			{
				return null;
			}
		};
        // If an issueEvent is queued from outside the EventDispatcher.dispatch method while an issueEvent is being processed
        // it is added to this queue to be processed by a special thread later on

        private BlockingQueue<PendingEvent> globalPendingEventQueue;

		/**
		 * Non-blocking channel shared by Incoming, which only reads, and Outgoing, which only
		 * writes; each registers it with its own selector.
		 */
		private SocketChannel socket;
		private SecurePacketWrapper secureWrapper;
		/**
		 * Each worker loop tests its own field's interrupt flag; stop interrupts them all.
		 */
		private volatile Thread incomingThread;
		private volatile Thread outgoingThread;
		private volatile Thread processingThread;
		private volatile Thread eventProcessingThread;
		private volatile Thread configChangePollerThread;
		/**
		 * Runs on the thread raising the event. Processing threads have a local pending queue, so
		 * their events wait until their current call finishes. Any other thread goes to the global
		 * queue, tagged with the thread so EventProcessor can wait for it to leave the dispatcher.
		 */
		public void queueEvent(IssueEvent issueEvent, Set<String> forceUpdate, Thread currentThread) throws InterruptedException
		{
			Queue<LocalIssueEvent> queue = pendingEventQueue.get();
			if(queue != null)
				queue.add(new LocalIssueEvent(issueEvent, forceUpdate));
			else
				globalPendingEventQueue.put(new PendingEvent(currentThread, new LocalIssueEvent(issueEvent, forceUpdate)));
		}
		/**
		 * Quit signal for the config poller, released by stop and fp_StopOtherThreads. The poller
		 * waits on it for one second between polls, so a release also ends the wait early.
		 */
		private volatile Semaphore configChangePollerThread_quitEvent;
		/**
		 * The write lock is held for each general call, each event batch, and by stop and
		 * fp_StopOtherThreads. Task processors take the read lock, so task calls may overlap each
		 * other but never a general call or an event batch.
		 */
		private ReentrantReadWriteLock generalProcessingLock = new ReentrantReadWriteLock();
		private class TaskProcessingThread
		{
			public BlockingQueue<RenrevikQueuedMessage> taskProcessingQueue;
			private volatile Thread thread;
		}
		/**
		 * Array size is fixed in the constructor; Processor picks an entry by taskID hash.
		 */
		private volatile TaskProcessingThread[] taskProcessingThreads;

		/**
		 * The decoder is used only by Incoming and the encoder only by Outgoing, which matters
		 * because charset coders keep state and do not support concurrent use.
		 */
		private Charset utf8Charset = Charset.forName("UTF-8");
		private CharsetEncoder utf8CharsetEncoder = utf8Charset.newEncoder();
		private CharsetDecoder utf8CharsetDecoder = utf8Charset.newDecoder();

		/**
		 * Completed by Incoming when the peer sends connect; the login path in service waits on it
		 * for up to ten seconds.
		 */
		private final FutureTask<Object> connectedTask;

		/**
		 * Set by start and installed as the authenticated user before every call.
		 */
		public RenrevikVersionSpecificImp.User user = null;

		/**
		 * Null until startConfigDetector; f_BeginExpectedConfigChange returns false while it is
		 * null.
		 */
		ChangePollerConfigState m_Config;

		protected void finalize() throws Throwable
		{
			try
			{
				this.stop(0);
			}
			finally
			{
				super.finalize();
			}
		}

		/**
		 * No-op body, so running connectedTask does nothing but mark it done.
		 */
		private class DummyFuture implements Runnable
		{
			public void run()
			{
			}
		}

		private class Incoming implements Runnable
		{
			/**
			 * Reads a string as a 4-byte length followed by that many UTF-8 bytes. The limit is
			 * narrowed so decoding stops at the string's end. The finally block restores the limit
			 * and skips past the string even when decoding fails, in which case "" is returned.
			 * Example: 03 00 00 00 61 62 63 reads as "abc" and advances 7 bytes.
			 */
			String fr_ReadString(ByteBuffer buffer)
			{
				final int stringLength = buffer.getInt();
				final int oldLimit = buffer.limit();
				final int endPos = buffer.position()+stringLength;
				CharBuffer cb = null;
				try
				{
					cb = utf8CharsetDecoder.decode((ByteBuffer)buffer.limit(endPos));
				}
				catch (CharacterCodingException e)
				{
					// Ignore
				}
				finally
				{
					buffer.limit(oldLimit);
					buffer.position(endPos);
				}

				if(cb!=null)
					return cb.toString();
				return "";
			}
			/**
			 * Mirror of fr_EncodeMessage: value, child count, then key and child subtree for each
			 * child, recursively. A key that repeats keeps the last subtree read.
			 */
			void fr_DecodeMessage(RenrevikMessage message, ByteBuffer buffer)
			{
				message.m_Value = fr_ReadString(buffer);
				final int nChildren = buffer.getInt();
				for(int i = 0; i < nChildren; ++i)
				{
					String key = fr_ReadString(buffer);
					RenrevikMessage childMessage = new RenrevikMessage();
					fr_DecodeMessage(childMessage, buffer);
					message.m_Children.put(key, childMessage);
				}
			}
			/**
			 * Incoming packet layout: an 8-byte little-endian id, then the message tree, with no
			 * queue-id field. Control messages are answered here: connect completes connectedTask,
			 * ping is answered at once with "response;ping" and "localQueueArrived", and
			 * disconnect makes the method return true. Only other messages reach the in queue.
			 */
			boolean f_DecodeMessage(byte[] messageData)  throws InterruptedException
			{
				ByteBuffer buffer = ByteBuffer.wrap(messageData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				RenrevikQueuedMessage message = new RenrevikQueuedMessage();
				message.messageID = buffer.getLong();
				fr_DecodeMessage(message.message, buffer);
				if(message.message.m_Value.equals("connect"))
				{
					connectedTask.run();
				}
				else if(message.message.m_Value.equals("disconnect"))
				{
					return true;
				}
				else if(message.message.m_Value.equals("ping"))
				{
					out.put(new RenrevikQueuedMessage(message.messageID, new RenrevikMessage("response;ping")));
					out.put(new RenrevikQueuedMessage(message.messageID, new RenrevikMessage("localQueueArrived")));
				}
				else
				{
					in.put(message);
				}
				return false;
			}
			/**
			 * Run when the socket ends or fails, to end the other threads the same way stop would.
			 * Holding the write lock ensures no call is mid-flight. The method then posts a
			 * disconnected marker to in, out and every task queue, the null event sentinel, and a
			 * poller release. If interrupted while waiting for the lock it posts nothing.
			 */
			void fp_StopOtherThreads()
			{
				try
				{
					// stop() interrupts this thread while it holds the lock and joins it
					generalProcessingLock.writeLock().lockInterruptibly();
				}
				catch (InterruptedException e)
				{
					return;
				}
				try
				{
					RenrevikMessage disconnectedMessage = new RenrevikMessage("disconnected");
					in.put(new RenrevikQueuedMessage(1, disconnectedMessage));
					out.put(new RenrevikQueuedMessage(1, disconnectedMessage));
					globalPendingEventQueue.put(new PendingEvent(null, null));
					configChangePollerThread_quitEvent.release();
					int nTaskProcessors = taskProcessingThreads.length;
					for(int i = 0; i < nTaskProcessors; ++i)
					{
						taskProcessingThreads[i].taskProcessingQueue.put(new RenrevikQueuedMessage(1, disconnectedMessage));
					}
				}
				catch (InterruptedException e)
				{
				}
				finally
				{
					generalProcessingLock.writeLock().unlock();
				}
			}
			/**
			 * Read loop: waits on the selector, then drains the socket 1024 bytes at a time into
			 * the packet wrapper until a read returns 0. Every exit path closes the socket, and
			 * most also stop the other threads.
			 */
			public void run()
			{
				Selector selector = null;
				try
				{
					try
					{
						selector = Selector.open();
						// Masks validOps down to OP_READ, so this selector reports only
						// readability.
						socket.register(selector, socket.validOps() & SelectionKey.OP_READ);
					}
					catch (IOException e)
					{
						try
						{
							socket.close();
						}
						catch (IOException e2)
						{
						}
						return;
					}
					// One direct buffer is reused for every read; clear and flip reset it each
					// time.
					ByteBuffer buf = ByteBuffer.allocateDirect(1024);
					while(!incomingThread.isInterrupted())
					{
						try
						{
							selector.select();
							Set<SelectionKey> keys = selector.selectedKeys();
							for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext();)
							{
								SelectionKey selKey = it.next();
								it.remove();
								try
								{
									if(selKey.isValid() && selKey.isConnectable())
									{
										// Connect events are ignored here
									}
									else if (selKey.isValid() && selKey.isReadable())
									{
										while(true)
										{
											buf.clear();
											int numBytesRead = socket.read(buf);
											// A negative count is end of stream: the peer closed,
											// so this connection is shut down.
											if (numBytesRead < 0)
											{
												selKey.cancel();
												fp_StopOtherThreads();
												try
												{
													socket.close();
												}
												catch (IOException e)
												{
												}
												return;
											}
											else if (numBytesRead == 0)
											{
												break;
											}
											else
											{
												buf.flip();
												// One read can hold the end of one packet and the
												// start of the next; bytes are fed until this read's
												// data is used up, and each complete packet is
												// decoded as soon as it is available.
												while(buf.remaining() > 0)
												{
													SecurePacketWrapper.feedResult FeedRet = secureWrapper.feed(buf, buf.remaining());
													if(FeedRet.m_bPacketAvailable)
													{
														// True means the peer asked to disconnect. After
														// shutdown, removing the function impl is moved to
														// another thread, and this thread returns.
														if(f_DecodeMessage(secureWrapper.consume()))
														{
															selKey.cancel();
															fp_StopOtherThreads();
															try
															{
																socket.close();
															}
															catch (IOException e)
															{
															}
															(new Thread(new DeleteRenrevikConnection(functionImpl))).start();
															return;
														}
													}
												}
											}
										}
									}
								}
								catch (IOException e)
								{
									// Unregister the key
									selKey.cancel();
									fp_StopOtherThreads();
									try
									{
										socket.close();
									}
									catch (IOException e2)
									{
									}
									return;
								}
							}
						}
						catch (InterruptedException e)
						{
							try
							{
								socket.close();
							}
							catch (IOException e2)
							{
							}
							return;
						}
						catch (IOException e)
						{
							fp_StopOtherThreads();
							try
							{
								socket.close();
							}
							catch (IOException e2)
							{
							}
							return;
						}
						catch (Exception e)
						{
							// Unexpected failures are logged at info level and then handled like a
							// socket error.
							if(logger != null)
								logger.info("Renrevik: Exception during incoming processing " + e.toString());
							fp_StopOtherThreads();
							try
							{
								socket.close();
							}
							catch (IOException e2)
							{
							}
							return;
						}
					}
				}
				finally
				{
					// The selector is closed on every exit, including the early ones.
					if(selector != null)
					{
						try
						{
							selector.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
		private class Outgoing implements Runnable
		{
			/**
			 * Writes a null as an empty string: a 4-byte length, then the UTF-8 bytes taken from
			 * the encoder's backing array up to its limit. Example: "é" writes length 2 and then
			 * two bytes.
			 */
			void fr_WriteString(ByteBuffer buffer, String string) throws CharacterCodingException
			{
				if (string == null)
					string = "";
				CharBuffer charBuffer = CharBuffer.wrap(string.toCharArray());
				ByteBuffer result = utf8CharsetEncoder.encode(charBuffer);				
				int stringLength = result.limit();
				buffer.putInt(stringLength);
				buffer.put(result.array(), 0, stringLength);
			}
			/**
			 * Same tree layout that fr_DecodeMessage reads: value, child count, then key and
			 * subtree per child, in the TreeMap's key order.
			 */
			void fr_EncodeMessage(RenrevikMessage message, ByteBuffer buffer) throws CharacterCodingException
			{
				fr_WriteString(buffer, message.m_Value);
				buffer.putInt(message.m_Children.size());
				for(Entry<String, RenrevikMessage> child : message.m_Children.entrySet())
				{
					fr_WriteString(buffer, child.getKey());
					fr_EncodeMessage(child.getValue(), buffer);
				}
			}
			/**
			 * Outgoing packet: a 4-byte queue id, an 8-byte id, then the tree, all little-endian,
			 * sized with f_GetSize's upper bound and trimmed to the bytes actually written before
			 * wrapping. Example: a childless "response;ping" allocates 12 + 4+52+4 = 72 bytes but
			 * uses 12+4+13+4 = 33.
			 */
			ByteBuffer f_EncodeMessage(RenrevikQueuedMessage message) throws InterruptedException, CharacterCodingException, InternalErrorException
            {
            	int Size = 4 + 8 + message.message.f_GetSize();
            	ByteBuffer buffer = ByteBuffer.allocate(Size);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(message.m_ProcessingQueue);
				buffer.putLong(message.messageID);
				fr_EncodeMessage(message.message, buffer);
				byte[] Packet = new byte[buffer.position()];
				buffer.flip();
				buffer.get(Packet);
				Packet = secureWrapper.encode(Packet, true);
            	return ByteBuffer.wrap(Packet);
            }
			/**
			 * Sends one queued message at a time in queue order. A partial non-blocking write is
			 * finished by waiting on the selector for writability; a disconnected marker ends the
			 * thread.
			 */
			public void run()
			{
				Selector selector = null;
				try
				{
					try
					{
						selector = Selector.open();
						// Registered before any write, so select returns as soon as the socket can
						// take more bytes.
						socket.register(selector, socket.validOps() & SelectionKey.OP_WRITE);
					}
					catch (IOException e1)
					{
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
						}
						return;
					}
					while(!outgoingThread.isInterrupted())
					{
						RenrevikQueuedMessage msg = null;
						try
						{
							msg = out.take();
						}
						catch (InterruptedException e)
						{
							return;
						}
						if(msg != null)
						{
							try
							{
								// The marker from stop handling is never encoded or sent.
								if(msg.message.m_Value.equals("disconnected"))
								{
									return;
								} 
								ByteBuffer buffer = f_EncodeMessage(msg);
								socket.write(buffer);
								
								while(buffer.remaining() != 0)
								{
									selector.select();
									// stop's interrupt wakes select; checking here lets the thread
									// quit with the buffer unsent.
									if (outgoingThread.isInterrupted())
										return;
									Set<SelectionKey> keys = selector.selectedKeys();
									for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext();)
									{
										SelectionKey selKey = it.next();
										it.remove();
										try
										{
											if (selKey.isValid() && selKey.isWritable())
												socket.write(buffer);
										}
										catch (IOException e)
										{
											// Unregister the key
											selKey.cancel();
											return;
										}
									}
								}
							}
							catch (InterruptedException e)
							{
								return;
							}
							catch (Exception e)
	            	        {
								logger.info("Renrevik: Exception during outgoing processing " + e.toString());
								try
								{
									socket.close();
								}
								catch (IOException e2)
								{
								}
	            	        	return;
	            	        }
						}
					}
				}
				finally
				{
					if(selector != null)
					{
						try
						{
							selector.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
		/**
		 * Sends "exceptionEncountered" holding the call name, the root-cause trace and a dump of
		 * the request, straight to out. For a non-zero id it adds "localQueueArrived" so the
		 * requester sees the reply end; id 0, used for event failures, gets no terminator.
		 */
		public void reportError(Throwable e, RenrevikQueuedMessage msg)
		{
			RenrevikMessage errorMessage = new RenrevikMessage("exceptionEncountered");
			errorMessage.f_SetValue("message", msg.message.m_Value + " : " + getExceptionError(e, true) + "\n" + msg.message.toString());
			try
			{
				out.put(new RenrevikQueuedMessage(msg.messageID, errorMessage));
				if(msg.messageID != 0)
					out.put(new RenrevikQueuedMessage(msg.messageID, new RenrevikMessage("localQueueArrived")));
			}
			catch (InterruptedException e2)
			{
			}
		}
		/**
		 * The only general dispatcher, queue id 1. A message with a taskID child is forwarded to a
		 * task thread; any other message runs here under the write lock, one at a time.
		 */
		private class Processor implements Runnable
		{
            int m_ProcessingQueue;
            Processor(int _ProcessingQueue)
            {
            	m_ProcessingQueue = _ProcessingQueue;
            }
            @SuppressWarnings("unchecked")
			public void run()
			{
            	// Tags every message built on this thread, replies included, with this queue id.
            	RenrevikQueuedMessage.threadProcessingQueueID.set(m_ProcessingQueue);
            	Class[] funcParamTypes = new Class[1];
            	funcParamTypes[0] = RenrevikMessage.class;
            	Queue<RenrevikQueuedMessage> localQueue = new LinkedList<RenrevikQueuedMessage>();
            	outQueue.set(localQueue);
            	Queue<LocalIssueEvent> localEventQueue = new LinkedList<LocalIssueEvent>();
            	pendingEventQueue.set(localEventQueue);
            	try
            	{
					// Each thread-local buffer set above is cleared in the finally below, so
					// nothing outlives the thread's run.
					while(!processingThread.isInterrupted())
					{
						RenrevikQueuedMessage msg = null;
						try
						{
							msg = in.take();
						}
						catch (InterruptedException e)
						{
							return;
						}
						if(msg != null)
						{
							if(msg.message.m_Value.equals("disconnected"))
							{
	            	        	return;
							} 
							try
							{
								if(msg.message.f_HasChild("taskID"))
								{
									String taskID = msg.message.f_GetValue("taskID");
									int nThreads = taskProcessingThreads.length;
									// Same taskID, same thread, so one task's messages run in
									// order. The hash is made non-negative before the modulo.
									// Example: "abc" hashes to 96354, and with 8 threads 96354 % 8
									// = 2 picks thread 2.
									int threadToUse = taskID.hashCode();
									if(threadToUse < 0)
										threadToUse = -threadToUse;
									threadToUse %= nThreads;
									taskProcessingThreads[threadToUse].taskProcessingQueue.put(msg);
								}
								else
								{
									generalProcessingLock.writeLock().lockInterruptibly();
									try
									{
										// Each call starts from fresh caches and runs as the
										// connection's user. The method is a public
										// RenrevikFunctionImpl method named by the message value
										// that takes one RenrevikMessage. An unknown name makes
										// getMethod throw, and that is reported like any other
										// failure.
										versionSpecific.flushAllCache();
										authenticationContext.setUser((Principal)RenrevikFunctionImpl.safeGet(user));
										RenrevikMessage retMessage = (RenrevikMessage)RenrevikFunctionImpl.class.getMethod(msg.message.m_Value, funcParamTypes).invoke(functionImpl, msg.message);
										// Issue events raised during the call are handled before
										// its reply is sent.
										functionImpl.processPendingIssueEvents(localEventQueue, true);
										if(retMessage == null)
										{
											throw new Exception("No such function (" + msg.message.m_Value + ")");
										}
										// Order sent: the reply, then messages raised during the
										// call, then "localQueueArrived" with the same id to mark
										// the end.
										out.put(new RenrevikQueuedMessage(msg.messageID, retMessage));
										for(RenrevikQueuedMessage item = localQueue.poll(); item != null; item = localQueue.poll())
										{
											out.put(item);
										}
										out.put(new RenrevikQueuedMessage(msg.messageID, new RenrevikMessage("localQueueArrived")));
									}
									finally
									{
										generalProcessingLock.writeLock().unlock();
										// Runs after the lock is released and also on failure, so
										// messages raised before an exception still go out, ahead
										// of the error report from the catch below.
										for(RenrevikQueuedMessage item = localQueue.poll(); item != null; item = localQueue.poll())
										{
											out.put(item);
										}
									}
								}
							}
							catch (InterruptedException e)
							{
								return;
							}
							catch (Throwable e)
            	            {
								reportError(e, msg);
            	            }
						}
					}
            	}
            	finally
            	{
            		outQueue.set(null);
            		pendingEventQueue.set(null);
            	}
			}
		}
		/**
		 * Polls the thread's stack every millisecond until none of its frames belongs to the
		 * dispatcher or workflow manager class named by versionSpecific. A thread that has ended
		 * returns an empty stack, so the wait ends at once.
		 */
		void blockUntilOutsideEventDispatcher(Thread thread) throws InterruptedException
		{
			String eventDispatcherClassName = versionSpecific.getEventDispatcherName();
			String workflowManagerClassName = versionSpecific.getWorkflowManagerName();
			while(true)
			{
				StackTraceElement[] stackTrace = thread.getStackTrace();
				boolean bFound = false;
				for(StackTraceElement element : stackTrace)
				{
					String thisClass = element.getClassName();
					if(eventDispatcherClassName.equals(thisClass) || workflowManagerClassName.equals(thisClass))
					{
						bFound = true;
						break;
					}
				}
				if(bFound)
					Thread.sleep(1);
				else
					break;
			}
		}
		/**
		 * Waits for events queued from other threads, waits for each source thread to leave
		 * dispatch, and collects any further queued events without blocking. The batch, and then
		 * any events the batch itself raised, are processed under the write lock. A null sentinel
		 * ends the thread only after the batch collected alongside it is processed.
		 */
		private class EventProcessor implements Runnable
		{
			@SuppressWarnings("unchecked")
			public void run()
			{
            	Queue<RenrevikQueuedMessage> localQueue = new LinkedList<RenrevikQueuedMessage>();
            	outQueue.set(localQueue);
            	Queue<LocalIssueEvent> localEventQueue = new LinkedList<LocalIssueEvent>();
            	pendingEventQueue.set(localEventQueue);
            	// Batch buffer reused across iterations.
            	Queue<LocalIssueEvent> tempEventQueue = new LinkedList<LocalIssueEvent>();
            	try
            	{
	            	while(!eventProcessingThread.isInterrupted())
					{
	            		boolean bReturn = false;
						try
						{
							PendingEvent pendingEvent = globalPendingEventQueue.take();
							if(pendingEvent.issueEvent == null)
								bReturn = true;
							else
							{
								// Entries from stop and fp_StopOtherThreads carry neither a thread
								// nor an event and take the sentinel branch instead.
								if(pendingEvent.fromThread != null)
									blockUntilOutsideEventDispatcher(pendingEvent.fromThread);
								tempEventQueue.add(pendingEvent.issueEvent);
							}

							// Check for more to keep tempQueue length down
							for(pendingEvent = globalPendingEventQueue.poll(); pendingEvent != null; pendingEvent = globalPendingEventQueue.poll())
							{
								if(pendingEvent.issueEvent == null)
									bReturn = true;
								else
								{
									if(pendingEvent.fromThread != null)
										blockUntilOutsideEventDispatcher(pendingEvent.fromThread);
									tempEventQueue.add(pendingEvent.issueEvent);
								}
							}
						}
						catch (InterruptedException e)
						{
							return;
						}
						if(!tempEventQueue.isEmpty())
						{
							try
							{
								generalProcessingLock.writeLock().lockInterruptibly();
								try
								{
									versionSpecific.flushAllCache();
									// The false and true flags separate events from other threads
									// from those raised on this thread while processing.
									functionImpl.processPendingIssueEvents(tempEventQueue, false);
									functionImpl.processPendingIssueEvents(localEventQueue, true);
								}
								finally
								{
									generalProcessingLock.writeLock().unlock();
									for(RenrevikQueuedMessage item = localQueue.poll(); item != null; item = localQueue.poll())
									{
										out.put(item);
									}
								}
							}
							catch (InterruptedException e)
							{
								return;
							}
							catch (Throwable e)
            	            {
								// Id 0 marks an unsolicited report, so reportError sends no
								// localQueueArrived.
								reportError(e, new RenrevikQueuedMessage(0, new RenrevikMessage("EventProcessor")));
            	            }
						}
						if(bReturn)
							break;
					}
            	}
            	finally
            	{
            		outQueue.set(null);
            		pendingEventQueue.set(null);
            	}
			}
		}

		/**
		 * Same call sequence as Processor, but it reads from its own queue and holds only the read
		 * lock, so task threads run in parallel. start never starts these threads for a temporary
		 * connection.
		 */
		private class TaskProcessor implements Runnable
		{
			TaskProcessingThread thread;
            int m_ProcessingQueue;
            TaskProcessor(TaskProcessingThread _thread, int _ProcessingQueue)
            {
            	thread = _thread;
            	m_ProcessingQueue = _ProcessingQueue;
            }
            @SuppressWarnings("unchecked")
			public void run()
			{
            	RenrevikQueuedMessage.threadProcessingQueueID.set(m_ProcessingQueue);
            	Class[] funcParamTypes = new Class[1];
            	funcParamTypes[0] = RenrevikMessage.class;
            	Queue<RenrevikQueuedMessage> localQueue = new LinkedList<RenrevikQueuedMessage>();
            	outQueue.set(localQueue);
            	Queue<LocalIssueEvent> localEventQueue = new LinkedList<LocalIssueEvent>();
            	pendingEventQueue.set(localEventQueue);
            	try
            	{
					while(!thread.thread.isInterrupted())
					{
						RenrevikQueuedMessage msg = null;
						try
						{
							msg = thread.taskProcessingQueue.take();
						}
						catch (InterruptedException e)
						{
							return;
						}
						if(msg != null)
						{
							if(msg.message.m_Value.equals("disconnected"))
							{
	            	        	return;
							} 
							try
							{
								generalProcessingLock.readLock().lockInterruptibly();
								try
								{
									versionSpecific.flushAllCache();
									authenticationContext.setUser((Principal)RenrevikFunctionImpl.safeGet(user));
									RenrevikMessage retMessage = (RenrevikMessage)RenrevikFunctionImpl.class.getMethod(msg.message.m_Value, funcParamTypes).invoke(functionImpl, msg.message);
									functionImpl.processPendingIssueEvents(localEventQueue, true);
									if(retMessage == null)
									{
										throw new Exception("No such function (" + msg.message.m_Value + ")");
									}
									out.put(new RenrevikQueuedMessage(msg.messageID, retMessage));
									for(RenrevikQueuedMessage item = localQueue.poll(); item != null; item = localQueue.poll())
									{
										out.put(item);
									}
									out.put(new RenrevikQueuedMessage(msg.messageID, new RenrevikMessage("localQueueArrived")));
								}
								finally
								{
									generalProcessingLock.readLock().unlock();
									for(RenrevikQueuedMessage item = localQueue.poll(); item != null; item = localQueue.poll())
									{
										out.put(item);
									}
								}
							}
							catch (InterruptedException e)
							{
								return;
							}
							catch (Throwable e)
            	            {
								reportError(e, msg);
            	            }
						}
					}
            	}
            	finally
            	{
            		outQueue.set(null);
            		pendingEventQueue.set(null);
            	}
			}
		}

		/**
		 * Integration configs and the users group name, snapshotted by startConfigDetector. The
		 * TreeMap has no comparator, so RenrevikIntegrationConfigKey must be Comparable.
		 */
		class ChangePollerConfigState
		{
			Map<RenrevikIntegrationConfigKey, RenrevikIntegrationConfig> m_Integrations = new TreeMap<RenrevikIntegrationConfigKey, RenrevikIntegrationConfig>();
			String m_RenrevikUsersGroup;
		}
		/**
		 * Captures an integration's saved-filter query text so that edits to the filter show up as
		 * a change.
		 */
		class ChangePollerIntegrationState implements ReasonComparable
		{
			String m_FilterString;
			

			public boolean equals(Object _Other, ChangePollerChangeReason _Reason)
			{
				if(!(_Other instanceof ChangePollerIntegrationState))
				{
					_Reason.addReason("ChangePollerIntegrationState: !(right instanceof ChangePollerIntegrationState)");
					return false;
				}
				ChangePollerIntegrationState Other = (ChangePollerIntegrationState)_Other;
				if(!safeEquals(m_FilterString, Other.m_FilterString, _Reason, "ChangePollerIntegrationState::m_FilterString"))
					return false;
				return true;
			}

			/**
			 * No filter id gives null, and an id with no matching filter gives ""; the two compare
			 * as different. A non-numeric id throws NumberFormatException out of update.
			 */
			void update(RenrevikIntegrationConfig _Config)
			{
				String queryString = null;
				if(!(_Config.m_filterID == null || _Config.m_filterID.isEmpty()))
				{
					SearchRequest searchRequest = searchRequestManager.getSearchRequestById(functionImpl.versionSpecific.getApplicationUser(functionImpl.getIntegrationUser()), Long.parseLong(_Config.m_filterID));
					if(searchRequest == null)
						queryString = "";
					else
						queryString = searchRequest.getQuery().getQueryString();
				}
				m_FilterString = queryString;
			}
		}
		/**
		 * Per-project snapshot of issue types, versions, components and assignable users.
		 */
		class ChangePollerProjectState implements ReasonComparable
		{
			RenrevikMessage m_IssueTypes;
			RenrevikMessage m_Versions;
			RenrevikMessage m_Components;
			Collection<RenrevikVersionSpecificImp.User> m_AssignableUsers;

			public boolean equals(Object _Other, ChangePollerChangeReason _Reason)
			{
				if(!(_Other instanceof ChangePollerProjectState))
				{
					_Reason.addReason("ChangePollerIntegrationState: !(right instanceof ChangePollerProjectState)");
					return false;
				}
				ChangePollerProjectState Other = (ChangePollerProjectState)_Other;
				if(!safeEquals(m_IssueTypes, Other.m_IssueTypes, _Reason, "ChangePollerProjectState::m_IssueTypes"))
					return false;
				if(!safeEquals(m_Versions, Other.m_Versions, _Reason, "ChangePollerProjectState::m_Versions"))
					return false;
				if(!safeEquals(m_Components, Other.m_Components, _Reason, "ChangePollerProjectState::m_Components"))
					return false;
				if(!safeEquals(m_AssignableUsers, Other.m_AssignableUsers, _Reason, "ChangePollerProjectState::m_AssignableUsers"))
					return false;
				return true;
			}

			/**
			 * Each fetch is wrapped on its own, so a failing one leaves that field null in this
			 * fresh state while the rest still fill. The assignable-users lookup is not wrapped,
			 * and its exceptions end the whole update.
			 */
			void update(Project _Project, String _ProjectKey)
			{
				try
				{
					RenrevikMessage Params = new RenrevikMessage("");
					Params.f_SetValue("projectKey", _ProjectKey);
					m_IssueTypes = functionImpl.getIssueTypes(Params);
				}
				catch(Throwable e)
				{
				}
				try
				{
					RenrevikMessage Params = new RenrevikMessage("");
					Params.f_SetValue("projectKey", _ProjectKey);
					m_Versions = functionImpl.getVersions(Params);
				}
				catch(Throwable e)
				{
				}
				try
				{
					RenrevikMessage Params = new RenrevikMessage("");
					Params.f_SetValue("projectKey", _ProjectKey);
					m_Components = functionImpl.getComponents(Params);
				}
				catch(Throwable e)
				{
				}
				m_AssignableUsers = versionSpecific.getAssignableUsers(_Project);
			}
		}

		/**
		 * Whole-configuration snapshot; update rebuilds every field, and equals names the first
		 * field that differs.
		 */
		class ChangePollerState implements ReasonComparable
		{
			String m_BaseURL=null;
			RenrevikMessage m_RenrevikUsers=null;
			RenrevikMessage m_AllSearchableFields=null;
			RenrevikMessage m_AllProjects;
			RenrevikMessage m_Filters;
			RenrevikMessage m_Workflows;
			boolean m_bSubProjectsEnabled;

			Map<RenrevikIntegrationConfigKey, ChangePollerIntegrationState> m_IntegrationStates=null;
			Map<String, ChangePollerProjectState> m_UsedProjects = null;

			void update()
			{
				m_BaseURL = functionImpl.getBaseURL();

				m_bSubProjectsEnabled = functionImpl.isSubTasksEnabled();

				m_IntegrationStates = new TreeMap<RenrevikIntegrationConfigKey, ChangePollerIntegrationState>();
				m_UsedProjects = new TreeMap<String, ChangePollerProjectState>();

				// Needs m_Config, which startConfigDetector sets before the poller thread starts.
				for(Entry<RenrevikIntegrationConfigKey, RenrevikIntegrationConfig> iter : m_Config.m_Integrations.entrySet())
				{
					ChangePollerIntegrationState NewState = new ChangePollerIntegrationState();
					RenrevikIntegrationConfig Config = iter.getValue();

					// Projects shared by several integrations get a single state entry.
					for(String Project : Config.m_enabledprojects)
					{
						if(!m_UsedProjects.containsKey(Project))
							m_UsedProjects.put(Project, new ChangePollerProjectState());
					}

					m_IntegrationStates.put(iter.getKey(), NewState);
					NewState.update(Config);
				}

				for(Entry<String, ChangePollerProjectState> iter : m_UsedProjects.entrySet())
				{
					Project project = functionImpl.getProject(iter.getKey());
					// An unknown project keeps a state with all fields null, which still compares
					// equal to the same result next time.
					if(project != null)
					{
						iter.getValue().update(project, iter.getKey());
					}
				}

				// Each global fetch is wrapped on its own; a failure leaves that field null in the
				// new snapshot.
				try
				{
					m_Workflows = functionImpl.getWorkflows(null);
				}
				catch (Throwable e)
				{
				}
				try
				{
					m_AllProjects = functionImpl.getProjectsNoSchemes(null);
				}
				catch (Throwable e)
				{
				}
				try
				{
					m_AllSearchableFields = functionImpl.getAllSearchableFields(null);
				}
				catch (Throwable e)
				{
				}
				try
				{
					m_Filters = functionImpl.getFilters(null);
				}
				catch (Throwable e)
				{
				}
				RenrevikMessage Params = new RenrevikMessage("");
				Params.f_SetValue("name", m_Config.m_RenrevikUsersGroup);
				try
				{
					m_RenrevikUsers = functionImpl.getGroup(Params);
				}
				catch (Throwable e)
				{
				}

			}

			/**
			 * Compares the boolean first, then each field in turn, and stops at the first
			 * difference, so the reasons describe only that one.
			 */
			public boolean equals(Object _Other, ChangePollerChangeReason _Reason)
			{
				if(!(_Other instanceof ChangePollerState))
				{
					_Reason.addReason("ChangePollerState: !(right instanceof ChangePollerState)");
					return false;
				}
				ChangePollerState Other = (ChangePollerState)_Other;
				if(m_bSubProjectsEnabled != Other.m_bSubProjectsEnabled)
				{
					_Reason.addReason("ChangePollerState: m_bSubProjectsEnabled != other.m_bSubProjectsEnabled");
					return false;
				}

				if(!safeEquals(m_BaseURL, Other.m_BaseURL, _Reason, "ChangePollerState::m_BaseURL"))
					return false;
				if(!safeEquals(m_RenrevikUsers, Other.m_RenrevikUsers, _Reason, "ChangePollerState::m_RenrevikUsers"))
					return false;
				if(!safeEquals(m_AllProjects, Other.m_AllProjects, _Reason, "ChangePollerState::m_AllProjects"))
					return false;
				if(!safeEquals(m_Filters, Other.m_Filters, _Reason, "ChangePollerState::m_Filters"))
					return false;
				if(!safeEquals(m_Workflows, Other.m_Workflows, _Reason, "ChangePollerState::m_Workflows"))
					return false;
				if(!safeEquals(m_AllSearchableFields, Other.m_AllSearchableFields, _Reason, "ChangePollerState::m_AllSearchableFields"))
					return false;
				if(!safeEquals(m_UsedProjects, Other.m_UsedProjects, _Reason, "ChangePollerState::m_UsedProjects"))
					return false;
				if(!safeEquals(m_IntegrationStates, Other.m_IntegrationStates, _Reason, "ChangePollerState::m_IntegrationStates"))
					return false;
				return true;
			}
		}

		/**
		 * Keeps the poller's compare step and an expected-change bracket from running at the same
		 * time.
		 */
		private final ReentrantLock m_ChangePollerStateLock = new ReentrantLock();
		ChangePollerState m_ChangePollerState = new ChangePollerState();
		/**
		 * Set when a change is found at the start of an expected change, so the poller reports it
		 * on its next pass.
		 */
		boolean m_bChangePollerStateChanged = false;
		ChangePollerChangeReason m_ChangePollerStateChangedReason;
		/**
		 * Start of a bracket around a change this side is about to make. A true return leaves the
		 * lock held, and the caller must then call f_EndExpectedConfigChange. Comparing now
		 * catches changes already made elsewhere and keeps their reasons. A RuntimeException from
		 * update releases the lock before it is rethrown.
		 */
		public boolean f_BeginExpectedConfigChange()
		{
			if(m_Config == null)
				return false;
			try
			{
				m_ChangePollerStateLock.lockInterruptibly();
			}
			catch (InterruptedException e)
			{
				return false;
			}
			ChangePollerState NewState = new ChangePollerState();
			try
			{
				NewState.update();
			}
			catch (RuntimeException e)
			{
				m_ChangePollerStateLock.unlock();
				throw e;
			}
			m_ChangePollerStateChangedReason = new ChangePollerChangeReason();
			if(!NewState.equals(m_ChangePollerState, m_ChangePollerStateChangedReason))
				m_bChangePollerStateChanged = true;
			return true;
		}
		/**
		 * Takes the post-change snapshot as the new baseline, so the expected change is not
		 * reported, and always releases the lock taken by f_BeginExpectedConfigChange.
		 */
		public void f_EndExpectedConfigChange()
		{
			try
			{
				m_ChangePollerState.update();
			}
			finally
			{
				m_ChangePollerStateLock.unlock();
			}
		}
		/**
		 * Takes a baseline, then checks about once a second. Either a flagged change or a fresh
		 * difference is reported as one "configChanged" message with entries Reason0, Reason1, ...
		 * ordered outermost first. After that single message the thread ends, and it also ends on
		 * a quit release or an interrupt.
		 */
		private class ConfigChangePollerProcessor implements Runnable
		{
			public void run()
			{
            	try
            	{
            		try
					{
						m_ChangePollerStateLock.lockInterruptibly();
						m_ChangePollerState.update();
					}
					finally
					{
						m_ChangePollerStateLock.unlock();
					}
					while(true)
					{
						versionSpecific.flushAllCache();
						m_ChangePollerStateLock.lockInterruptibly();
	            		try
						{
							if(m_bChangePollerStateChanged)
							{
								m_bChangePollerStateChanged = false;
								RenrevikMessage msg = new RenrevikMessage("configChanged");
								if(m_ChangePollerStateChangedReason != null)
								{
									int iReason = 0;
									// Reasons are collected innermost first; reversing puts the
									// top-level field first.
									Collections.reverse(m_ChangePollerStateChangedReason.m_Reasons);
									for(String Reason : m_ChangePollerStateChangedReason.m_Reasons)
									{
										msg.f_SetValue("Reason" + iReason, Reason);
										++iReason;
									}
								}
								m_ChangePollerStateChangedReason = null;
								// This thread has no outQueue buffer, so the message goes straight
								// to out with id 0.
								sendMessage(msg);
								break;
							}
							else
							{
								ChangePollerState NewState = new ChangePollerState();
								NewState.update();
								ChangePollerChangeReason Reason = new ChangePollerChangeReason();
								if(!NewState.equals(m_ChangePollerState, Reason))
								{
									RenrevikMessage msg = new RenrevikMessage("configChanged");
									int iReason = 0;
									Collections.reverse(Reason.m_Reasons);
									for(String str : Reason.m_Reasons)
									{
										msg.f_SetValue("Reason" + iReason, str);
										++iReason;
									}
									sendMessage(msg);
									break;
								}
							}
						}
						finally
						{
							m_ChangePollerStateLock.unlock();
						}

						// Acts as a one-second sleep that ends early when stop or
						// fp_StopOtherThreads releases the semaphore.
						if(configChangePollerThread_quitEvent .tryAcquire(1000, TimeUnit.MILLISECONDS))
							break;
					}
            	}
            	catch (InterruptedException e)
            	{
            	}
			}
		}

		/**
		 * Snapshots the integration configs and users group into m_Config, then starts the poller.
		 * A Thread can be started only once, so this works at most once per connection.
		 */
		public void startConfigDetector()
		{
			Map<RenrevikIntegrationConfigKey, RenrevikIntegration> integrations = functionImpl.getIntegrations();
			m_Config = new ChangePollerConfigState();
			m_Config.m_RenrevikUsersGroup = functionImpl.getRenrevikUsersGroup();
			for(Entry<RenrevikIntegrationConfigKey, RenrevikIntegration> iter : integrations.entrySet())
			{
				RenrevikIntegrationConfigKey key = iter.getKey();
				RenrevikIntegration value = iter.getValue();
				m_Config.m_Integrations.put(key, value.getConfig());
			}
			// Drains leftover permits, including the one given at construction, so the poller's
			// first wait does not end at once.
			while(configChangePollerThread_quitEvent.tryAcquire())
			{
			}
			configChangePollerThread.start();
		}

		/**
		 * Creates socket channel.<br>
		 * The connect operation is initiated with this method; finishConnect of the SocketChannel is checked by the caller.
		 */
		SocketChannel createSocketChannel(String hostName, int port) throws IOException
		{
			// Create a non-blocking socket channel
			SocketChannel sChannel;
			sChannel = SocketChannel.open();
			sChannel.configureBlocking(false);

			// Turns on TCP_NODELAY when it is off, so small messages are not held back waiting to
			// be merged.
			boolean noDelay = sChannel.socket().getTcpNoDelay();
			if(!noDelay)
			{
				logger.info("Adding TCP_NODELAY to Renrevik integration socket");
				sChannel.socket().setTcpNoDelay(true);
			}
			// Raises the send and receive buffers to at least 32 KiB and leaves larger defaults
			// unchanged.
			int sendBufferSize = sChannel.socket().getSendBufferSize();
			if(sendBufferSize < 32*1024)
			{
				logger.info("Setting SO_SNDBUF to 32*1024 on Renrevik integration socket");
				sChannel.socket().setSendBufferSize(32*1024);
			}
			int receiveBufferSize = sChannel.socket().getReceiveBufferSize();
			if(receiveBufferSize < 32*1024)
			{
				logger.info("Setting SO_RCVBUF to 32*1024 on Renrevik integration socket");
				sChannel.socket().setReceiveBufferSize(32*1024);
			}
			// Send a connection request to the server; this method is normally
			// non-blocking, but might take a while to complete.
			sChannel.connect(new InetSocketAddress(hostName, port));
			return sChannel;
		}

		/**
		 * Starts the connect and builds the queues, packet wrapper and threads without starting
		 * any thread. Task threads number four per processor, clamped to 1..10: 2 processors give
		 * 8, and 4 give 16, clamped to 10. Queue ids go 1 to Processor and 2 through n+1 to the
		 * task threads.
		 */
		public RenrevikConnection(String host, int port, byte[] _cryptoKey, long _cryptoKeyID, RenrevikFunctionImpl _functionImpl, boolean _bTempConnection)
		throws UnknownHostException, IOException, CryptoSetupException
		{
			connectedTask = new FutureTask<Object>(new DummyFuture(), null);
			// Fair semaphore with one initial permit, which startConfigDetector drains.
			configChangePollerThread_quitEvent = new Semaphore(1, true);
			functionImpl = _functionImpl;
			bTempConnection = _bTempConnection;
			out = new LinkedBlockingQueue<RenrevikQueuedMessage>();
			in = new LinkedBlockingQueue<RenrevikQueuedMessage>();
			globalPendingEventQueue = new LinkedBlockingQueue<RenrevikConnection.PendingEvent>();
			socket = createSocketChannel(host, port);
			secureWrapper = new SecurePacketWrapper(_cryptoKey);
			int nTaskProcessingThreads = Runtime.getRuntime().availableProcessors() * 4;
			if(nTaskProcessingThreads < 1)
				nTaskProcessingThreads = 1;
			else if(nTaskProcessingThreads > 10)
				nTaskProcessingThreads = 10;
			int QueueID = 1;
			incomingThread = new Thread(new Incoming());
			outgoingThread = new Thread(new Outgoing());
			processingThread = new Thread(new Processor(QueueID++));
			eventProcessingThread = new Thread(new EventProcessor());
			configChangePollerThread = new Thread(new ConfigChangePollerProcessor());
			taskProcessingThreads = new TaskProcessingThread[nTaskProcessingThreads];
			for(int i = 0; i < nTaskProcessingThreads; ++i)
			{
				taskProcessingThreads[i] = new TaskProcessingThread();
				taskProcessingThreads[i].taskProcessingQueue = new LinkedBlockingQueue<RenrevikQueuedMessage>();
				taskProcessingThreads[i].thread = new Thread(new TaskProcessor(taskProcessingThreads[i], QueueID++));
			}
		}

		/**
		 * Unsolicited send with id 0; on a processing thread it waits in that thread's buffer
		 * until the current call's reply has gone.
		 */
		public void sendMessage(RenrevikMessage message)  throws InterruptedException
		{
			Queue<RenrevikQueuedMessage> queue = outQueue.get();
			if(queue != null)
				queue.add(new RenrevikQueuedMessage(0, message));
			else
				out.put(new RenrevikQueuedMessage(0, message));
		}

		/**
		 * Like sendMessage but keeps the caller's id and queue tag.
		 */
		public void sendQueuedMessage(RenrevikQueuedMessage message)  throws InterruptedException
		{
			Queue<RenrevikQueuedMessage> queue = outQueue.get();
			if(queue != null)
				queue.add(message);
			else
				out.put(message);
		}

		/**
		 * Stores the user for later calls, names the threads after the connection id, and marks
		 * them daemon so they do not hold up JVM exit. It starts the I/O, processor and event
		 * threads, and the task threads for non-temporary connections only; the poller is left to
		 * startConfigDetector.
		 */
		public void start(String name, RenrevikVersionSpecificImp.User _user)
		{
			user = _user;
			incomingThread.setName("Renrevik incoming " + name);
			outgoingThread.setName("Renrevik outgoing " + name);
			processingThread.setName("Renrevik processing " + name);
			eventProcessingThread.setName("Renrevik event processing " + name);
			configChangePollerThread.setName("Renrevik config change poller " + name);
			incomingThread.setDaemon(true);
			outgoingThread.setDaemon(true);
			processingThread.setDaemon(true);
			eventProcessingThread.setDaemon(true);
			configChangePollerThread.setDaemon(true);
			incomingThread.start();
			outgoingThread.start();
			processingThread.start();
			eventProcessingThread.start();
			int nTaskProcessors = taskProcessingThreads.length;
			for(int i = 0; i < nTaskProcessors; ++i)
			{
				Thread thread = taskProcessingThreads[i].thread;
				thread.setName("Renrevik task processor " + name + " " + i);
				thread.setDaemon(true);
				if(!bTempConnection)
					thread.start();
			}
		}

		/**
		 * A timeout of 0 waits as long as needed for the write lock; otherwise it returns false
		 * when the lock is not free in time, and nothing is stopped. With the lock held no general
		 * call or event batch is running, and every task thread has released the read lock.
		 */
		public boolean stop(int timeout)
		{
			if(timeout != 0)
			{
				try
				{
					if(!generalProcessingLock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS))
						return false;
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			else
				generalProcessingLock.writeLock().lock();
			try
			{
				// The sentinel ends EventProcessor even if it is not blocked where the interrupt
				// would reach it.
				globalPendingEventQueue.put(new PendingEvent(null, null));
			}
			catch (InterruptedException e)
			{
			}
			configChangePollerThread_quitEvent.release();
			eventProcessingThread.interrupt();
			processingThread.interrupt();
			incomingThread.interrupt();
			outgoingThread.interrupt();
			int nTaskProcessors = taskProcessingThreads.length;
			for(int i = 0; i < nTaskProcessors; ++i)
			{
				Thread thread = taskProcessingThreads[i].thread;
				thread.interrupt();
			}

			try
			{
				// Joining a thread that never started returns at once, which covers the poller and
				// the task threads of a temporary connection.
				configChangePollerThread.join();
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				eventProcessingThread.join();
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				processingThread.join();
			}
			catch (InterruptedException e)
			{
			}

			try
			{
				incomingThread.join();
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				outgoingThread.join();
			}
			catch (InterruptedException e)
			{
			}
			for(int i = 0; i < nTaskProcessors; ++i)
			{
				Thread thread = taskProcessingThreads[i].thread;
				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
				}
			}
			if(socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e1)
				{
				}
			}
			// Released only after every thread has ended and the socket is closed.
			generalProcessingLock.writeLock().unlock();
			return true;
		}
	}

	/**
	 * Result holder for one login attempt: a fresh RenrevikFunctionImpl built from the servlet's
	 * components, plus the connection and user that login fills in.
	 */
	private class LoginRet
	{
		public RenrevikConnection con;
		public RenrevikFunctionImpl functionImpl;

		LoginRet() throws Exception
		{
			con = null;
			functionImpl = new RenrevikFunctionImpl(versionSpecific, customFieldManager, fieldLayoutManager, issueIndexManager,
					defaultIndexManager, jiraUserManager, optionsManager, issueManager, 	projectManager, 	projectComponentManager,
					searchProvider, constantsManager, issueTypeSchemeManager, workflowManager,	versionManager, applicationProperties, buildUtilsInfo,
					issueFactory, commentManager, propertiesManager, subTaskManager, issueLinkManager, jiraAuthenticationContext,
					translationManager, fieldConfigSchemeManager, jiraContextTreeManager,
					changeHistoryManager, permissionManager, loginService, attachmentManager, greenHopper, versionStore, searchRequestManager, authenticationContext, permissionSchemeManager);
		}

		public RenrevikVersionSpecificImp.User user = null;
	}

	/**
	 * Authenticates first and opens the socket only on success. The result is a string of
	 * ";"-separated tokens: error tokens collect from each failure, and ";connected" ends a
	 * successful run. On a timeout ret.con is cleared, so the caller starts nothing.
	 */
	private String login(String host, String port, byte[] _cryptoKey, long _cryptoKeyID, String user, String password, String group, LoginRet ret, boolean bTempConnection)
	throws UnknownHostException, IOException, CryptoSetupException
	{
		logger.info("Opening socket to " + host + ":" + port);

		String retString = "";
        boolean bSuccess = false;
		try
		{
			RenrevikVersionSpecificImp.User retUser = ret.functionImpl.login(user, password, group);
			bSuccess = retUser != null;
			if(bSuccess)
				ret.user = retUser;
		}
        catch(RemoteAuthenticationException e)
        {
            // Only this exact message is mapped to a localization key; other authentication
            // messages are passed through as they are.
            if(e.getMessage().equals("Invalid username or password."))
            	retString += ";NLocalize/NClient/NGui/NJiraIntegration/NMessages/InvalidUserNameOrPassword";
            else
            	retString += ";" + e.getMessage();
        }
        catch(RemoteException e)
        {
	        retString += ";" + e.getMessage();
        }
        catch (Exception e)
        {
			retString += ";" + getExceptionError(e, true);
		}

        if(bSuccess)
        {
    		// A non-numeric port throws NumberFormatException to the caller.
    		int p = Integer.parseInt(port);
    		ret.con = new RenrevikConnection(host, p, _cryptoKey, _cryptoKeyID, ret.functionImpl, bTempConnection);

    		long startTime = System.nanoTime();

    		// Polls the non-blocking connect every 5 ms until it completes or the time limit
    		// passes.
    		while(!ret.con.socket.finishConnect())
    		{
    			try
    			{
					Thread.sleep(5);
    			}
    			catch (InterruptedException e1)
    			{
					return retString + ";NLocalize/NClient/NGui/NJiraIntegration/NMessages/AbortedConnectionAttempt";
    			}
    			// Give up after about 1.4 seconds
    			if(System.nanoTime() - startTime > 1410065408L)
    				break;
    		}
    		// Checked once more, since the loop may have ended on the time limit; a refused
    		// connect throws IOException here.
    		if(ret.con.socket.finishConnect())
    		{
    			{
    				// The opening packet is the 8-byte connection key id. The 32-byte buffer is
    				// then cleared and reused as scratch space for encodeRaw, together with a
    				// 32-byte padding array.
    				ByteBuffer FirstPacket = ByteBuffer.allocate(32);
    				FirstPacket.order(ByteOrder.LITTLE_ENDIAN);
    				FirstPacket.putLong(_cryptoKeyID);
    				FirstPacket.flip();

    				byte[] Packet = new byte[FirstPacket.remaining()];
    				FirstPacket.get(Packet);
    				byte[] Padding = new byte[32];
    				FirstPacket.clear();
    				try
					{
						Packet = SecurePacketWrapper.encodeRaw(Packet, false, FirstPacket, Padding);
					}
					catch (Exception e)
					{
						retString += ";" + getExceptionError(e, true);
						Packet = null;
					}

    				if(Packet != null)
    				{
    					FirstPacket = ByteBuffer.wrap(Packet);
    					FirstPacket.order(ByteOrder.LITTLE_ENDIAN);
    					ret.con.socket.write(FirstPacket);
                        return retString + ";connected";
                    }
                    else
                        return retString;
                }
            }
    		else
    		{
	    	    if(ret.con.socket != null)
		        {
		            try
		            {
		            	ret.con.socket.close();
	                }
	                catch (IOException e1)
	                {
	                }
    		    }
        		ret.con=null;
				// Same token layout as the version-mismatch reply: a key, then &&&&, then a
				// str//// parameter, here host:port.
				return retString + ";NLocalize/NClient/NGui/NJiraIntegration/NMessages/TimedOutDuringConnection&&&&str////" + host + ":" + port;
		    }
        }
        else
        	return retString;
	}

	/**
	 * Delay in milliseconds, copied into each new function impl at login and into the global one
	 * whenever it changes.
	 */
	int deleteOrphanedIssuesSleepAmount = 0;

	/**
	 * Two hex digits per byte, high nibble first. Example: "0aff" gives {0x0A, (byte)0xFF}. An odd
	 * length throws StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/**
	 * Handles every HTTP method the same way, answering in plain text. Its three paths are a delay
	 * setting, method=login, and method=createThreadStackDump; anything else gets ";Unknown
	 * method".
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
    	response.setContentType("text/plain");
    	PrintWriter out = response.getWriter();

		// The delay request must carry credentials in param3 to param5; an exception from the
		// login attempt ends the request with an error token.
		String delay = request.getParameter("delayDeleteOrphanedIssues");
		if (delay != null)
		{
			try
			{
				new LoginRet().functionImpl.login(request.getParameter("param3"), request.getParameter("param4"), request.getParameter("param5"));
			}
			catch (RemoteAuthenticationException e)
			{
				out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/InvalidUserNameOrPassword");
				return;
			}
			catch (Exception e)
			{
				out.println(";" + getExceptionError(e, false));
				return;
			}
			synchronized (functionImplLock)
			{
				// The delay is given in seconds: "5" stores 5000 ms and replies that the call now
				// sleeps 5 seconds.
				deleteOrphanedIssuesSleepAmount = Integer.parseInt(delay) * 1000;
				out.println("deleteOrphanedIssues now sleeps " + deleteOrphanedIssuesSleepAmount / 1000 + " seconds before returning");
				if(globalFunctionImpl != null)
					globalFunctionImpl.deleteOrphanedIssuesSleepAmount = deleteOrphanedIssuesSleepAmount;
			}
			return;
		}

		String method = request.getParameter("method");
		if(method == null)
		{
			out.println(";method needs to be specified");
			return;
		}

		if (method.equals("login"))
		{
			String host = request.getParameter("param1"); // host name or IP
	    	String port = request.getParameter("param2"); // host port
	    	String user = request.getParameter("param3"); // user name
	    	String password = request.getParameter("param4"); // password
	    	String group = request.getParameter("param5"); // group
	    	String connectionID = request.getParameter("param6"); // connection identifier
	    	String listenerGUID = request.getParameter("param7"); // listener GUID identifier
	    	String addressUsed = request.getParameter("param8");
	    	String tempConnection = request.getParameter("param9");
	    	String integrationVersion = request.getParameter("param10");
	    	String cryptoKeyString = request.getParameter("param11");

			// The client's version in param10 must match this plugin's version exactly; a missing
			// plugin or missing version info counts as "Unknown".
			Plugin thisPlugin = pluginAccessor.getEnabledPlugin("se.renrevik.integrations.jira.plugins.support");
			String pluginVersion = "Unknown";
			if (thisPlugin != null)
			{
				PluginInformation info = thisPlugin.getPluginInformation();
				if(info != null)
					pluginVersion = info.getVersion();
			}
			if(!integrationVersion.equals(pluginVersion))
			{
				out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraPluginVersionMismatch&&&&str////" + pluginVersion + "@@@@str////" + integrationVersion);
				return;
			}

			// "1" asks for a temporary connection that runs alongside the global one; any other
			// value asks to replace the global one.
			boolean bTempConnection = tempConnection.equals("1");

			try
			{
				synchronized (functionImplLock)
				{
					if (globalFunctionImpl != null)
					{
						// A non-empty result is printed; a global login stops there, while a
						// temporary one goes on with the warning already sent.
						String Error = globalFunctionImpl.detectDoubleConnection(listenerGUID, addressUsed);
						if(!Error.isEmpty())
						{
							out.println(";" + Error);
							if(!bTempConnection)
								return;
						}
					}
				}
				LoginRet ret = new LoginRet();
				ret.functionImpl.deleteOrphanedIssuesSleepAmount = deleteOrphanedIssuesSleepAmount;

				// param6 serves as the key id, the thread-name suffix and the connectionID sent
				// back to the client.
				byte[] cryptoKey = hexStringToByteArray(cryptoKeyString);
				long cryptoKeyID = Long.parseLong(connectionID);
				String token = login(host, port, cryptoKey, cryptoKeyID, user, password, group, ret, bTempConnection);
				out.println(token);
				if(ret.con != null)
				{
					// Replaces the global connection: the old one gets 30 seconds to stop, or 10
					// minutes while it is deleting orphaned issues. If it does not stop in time,
					// the reply carries every thread's stack and the new connection is stopped.
					// Temporary connections are cleared whenever a new global one takes over.
					if(!bTempConnection)
					{
						synchronized (functionImplLock)
						{
							if (globalFunctionImpl != null)
							{
								int Timeout = 30000;
								if(globalFunctionImpl.bDeletingOrphanedIssues)
									Timeout = 600000; // 10 minutes
								if(!globalFunctionImpl.stop(Timeout))
								{
									out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/TimeoutStoppingPreviousInstance&&&&str////**" + "**" + getAllThreadsCallstack());
									ret.con.stop(0);
									return;
								}
							}
							clearTempFunctionImpls();
							globalFunctionImpl = ret.functionImpl;
							globalFunctionImpl.setConnection(ret.con, listenerGUID, addressUsed);
							ret.con.start(connectionID, ret.user);
						}
					}
					else
					{
						synchronized (functionImplLock)
						{
							ret.functionImpl.setConnection(ret.con, listenerGUID, addressUsed);
							ret.con.start(connectionID, ret.user);
							tempFunctionImpls.add(ret.functionImpl);
						}
					}
					// Sends "connect" with the connection id and a ping child under id 1, then
					// waits up to 10 s for the peer's own connect, which Incoming uses to complete
					// connectedTask. This wait happens outside functionImplLock, and a failure
					// adds another token after ";connected".
					RenrevikMessage retMessage = new RenrevikMessage();
					retMessage.m_Value = "connect";
					retMessage.f_SetValue("connectionID", connectionID);
					RenrevikMessage pingPacket = retMessage.f_CreateChild("pingPacket");
					pingPacket.m_Value = "ping";
					try
					{
						ret.con.out.put(new RenrevikQueuedMessage(1, retMessage));
						ret.con.connectedTask.get(10, TimeUnit.SECONDS);
					}
					catch(TimeoutException e)
					{
						out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/TimedOutWaiting");
						return;
					}
					catch(ExecutionException e)
					{
						out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/ExecutionExceptionWaiting");
						return;
					}
					catch (InterruptedException e)
					{
						out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/InterruptedExceptionWaiting");
						return;
					}
				}
			}
			catch (Exception e)
			{
				// Any other failure, including bad numbers or hex, returns one error token with
				// the root-cause trace.
				out.println(";NLocalize/NClient/NGui/NJiraIntegration/NMessages/ExceptionEstablishingConnection&&&&str////" + "**" + getExceptionError(e, true));
				return;
			}
		}
		else if (method.equals("createThreadStackDump"))
		{
	    	String user = request.getParameter("param3"); // user name
	    	String password = request.getParameter("param4"); // password
	    	String group = request.getParameter("param5"); // group

			String retString = "";
	        boolean bSuccess = false;
			try
			{
				LoginRet ret = new LoginRet();
				RenrevikVersionSpecificImp.User retUser = ret.functionImpl.login(user, password, group);
				bSuccess = retUser != null;
				if(bSuccess)
					ret.user = retUser;
			}
	        catch(RemoteAuthenticationException e)
	        {
	            if(e.getMessage().equals("Invalid username or password."))
	            	retString += ";NLocalize/NClient/NGui/NJiraIntegration/NMessages/InvalidUserNameOrPassword";
	            else
	            	retString += ";" + e.getMessage();
	        }
	        catch(RemoteException e)
	        {
		        retString += ";" + e.getMessage();
	        }
	        catch (Exception e)
	        {
				retString += ";" + getExceptionError(e, true);
			}

	        if(bSuccess)
	        {
	        	out.println(getAllThreadsCallstack());
	        }
	        else
	        {
	        	out.println(retString);
	        }
	        out.close();

		}
		else
			out.println(";Unknown method");
	}
}
