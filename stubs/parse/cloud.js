// Cloud code of the Parse backend stand-in (index.js): the reminder functions that the app calls.
// A Reminder row holds a user's reminder; a PermissionAsked row marks an installation that was asked for the
// notification permission. Both are kept in the database, out of the clients' reach.
const CANCEL_ID = 'cancel';
const OPTIONS = [
  ['In 30 minutes', 'remind_30'],
  ['In 1 hour', 'remind_60'],
  ['In 2 hours', 'remind_120'],
];
const master = { useMasterKey: true };

function remindersOf(user) {
  return new Parse.Query('Reminder').equalTo('user', user).find(master);
}

Parse.Cloud.define('hasReminder', async ({ user }) => Boolean(user) && (await remindersOf(user)).length > 0);

Parse.Cloud.define('createReminder', async ({ user, params }) => {
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
  const { installationId, optionSelected } = params;
  const asked = await new Parse.Query('PermissionAsked').equalTo('installationId', installationId).first(master);

  if (optionSelected === 'permission_denied') {
    if (asked) await asked.destroy(master);
    return { title: 'show_permission_denied' };
  }
  if (optionSelected == null) {
    if (!asked) {
      await new Parse.Object('PermissionAsked').save({ installationId }, master);
      return { title: 'get_notifications_permission_then_show_interstitial' };
    }
    const answer = { title: 'Queue reminder', body: 'When should we remind you to check the queue?' };
    OPTIONS.forEach(([title, id], i) => {
      answer[`option${i + 1}Title`] = title;
      answer[`option${i + 1}ID`] = id;
    });
    if ((await remindersOf(user)).length > 0) {
      answer.destructiveTitle = 'Cancel reminder';
      answer.destructiveID = CANCEL_ID;
    }
    return answer;
  }
  if (optionSelected === CANCEL_ID) {
    await Parse.Object.destroyAll(await remindersOf(user), master);
    return { title: 'Reminder cancelled', body: 'You will not be reminded.' };
  }
  const option = OPTIONS.find(([, id]) => id === optionSelected);
  if (!option) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `Unknown option ${optionSelected}`);
  await new Parse.Object('Reminder').save({ user, installationId, optionID: option[1] }, master);
  return { title: 'Reminder set', body: `We will remind you ${option[0].toLowerCase()}.` };
});
