// Part of the company-server stand-in: commands that drive the phone system (make call, park, transfer, conference control), acknowledged.
package stubserver;

class PhoneSystem {
	static void register() {
		for (String cmd : new String[]{"employee.makeCall", "employee.updateLoginSite", "employee.updateLoginSip", "employee.updateNsCode",
				"phone.parkCall", "phone.makeTwoStepTransfer", "phone.makeThreeWayCalling", "phone.makeInviteConference", "phone.disableMyVideoCall",
				"phone.addPhoneNumToBlackList", "phone.addPhoneNumToOutboundBlackList", "conferenceRoom.joinConference",
				"conferenceRoom.leaveConference", "meetme.lock", "meetme.unLock", "meetme.muteAll", "meetme.unMuteAll", "meetme.kickAll",
				"meetme.kickUser", "meetme.muteUser", "meetme.unMuteUser"}) {
			Commands.add(cmd, c -> null);
		}
		Commands.lists("contactRecord.getEmpContactRecords");
	}
}
