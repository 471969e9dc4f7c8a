// Stand-in for the host platform's deployment tool, doing the host's part for the project's two
// plug-ins: it deploys one parameter through the project's IOtbParameter, prints the page content
// that results, then prints what the project's property configurer answers to a read check.
// Usage: DeploymentTool <parameterId> [<argumentName>=<value> ...]
package com.lanvebex.ootbConfiguration.deployment;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.lanvebex.attributesmngt.modelers.BaseERModeler;
import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameter;
import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameterArgs;

import matrix.db.Context;
import matrix.db.Mql;

public final class DeploymentTool {
	private DeploymentTool() {
	}

	public static void main(String[] commandLine) throws Exception {
		Map<String, String> arguments = new LinkedHashMap<>();
		for (int i = 1; i < commandLine.length; i++) {
			String[] pair = commandLine[i].split("=", 2);
			arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		IOtbParameterArgs args = new IOtbParameterArgs() {
			public String[] getArgumentsNames() {
				return arguments.keySet().toArray(new String[0]);
			}

			public String getParameterID() {
				return commandLine[0];
			}

			public String getArgument(String name) {
				return arguments.get(name);
			}
		};
		try (Context context = new Context("User Agent", "ctx::VPLMAdmin.Company Name.Common Space", Locale.ENGLISH)) {
			IOtbParameter parameter = (IOtbParameter) Class
					.forName("com.lanvebex.issues.configuration.Parameterization").getDeclaredConstructor().newInstance();
			System.out.println("deployParameter: " + parameter.deployParameter(context, args));
			System.out.println("IssueManagementPage: "
					+ Mql.execute(context, "print page $1 select content dump", "IssueManagementPage"));
			BaseERModeler configurer = (BaseERModeler) Class
					.forName("com.lanvebex.issues.configuration.param.ENOIssuePropertiesConfigurer").getDeclaredConstructor()
					.newInstance();
			System.out.println("checkAttributesForRead: " + configurer.checkAttributesForRead(context, null, Map.of()));
		}
	}
}
