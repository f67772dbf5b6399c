package com.velrerio.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.utils.LongSparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Builds friend entries from the device contacts: one FriendInfo per distinct phone number or
 * email, grouped by contact ID.
 */
public class ContactsAccessor {

    private static final String TAG = "ContactsAccessor";

    // Converts the content of an ArrayList<String> into CSV format, for use in IN clause from SQL
    private static String generateCSVforIds(ArrayList<String> ids) {
        // Example: ["3", "7"] gives "(3,7)"; an empty list gives "()".
        if(ids.size() == 0)
            return "()";

        String csvIds = StringUtils.join(ids, ",");
        StringBuilder idBuilder = new StringBuilder(csvIds.length()+2);
        return idBuilder.append('(').append(csvIds).append(')').toString();
    }

    // Finds phone numbers for all the contact IDs found in ids List. If the returned Cursor is not null, the
    // caller must close it
    private static Cursor findPhoneNumbers(ContentResolver cr, ArrayList<String> ids) {
        final String PHONE_PROJECTION[] = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // The contact IDs are concatenated straight into the selection. A single ID uses "="
        // instead of an IN list.
        return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_PROJECTION,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                    (ids.size() == 1 ?
                        " = " + ids.get(0) :
                        " IN " + generateCSVforIds(ids)),
                null,
                null);
    }

    // Finds emails for all the contact IDs found in ids List. If the returned Cursor is not null, the
    // caller must close it
    private static Cursor findEmails(ContentResolver cr, ArrayList<String> ids) {
        final String EMAIL_PROJECTION[] = new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        return cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                EMAIL_PROJECTION,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID +
                    (ids.size() == 1 ?
                        " = " + ids.get(0) :
                        " IN " + generateCSVforIds(ids)),
                null,
                null);
    }
    
    // Finds the structured first and last names for all the contact IDs found in ids List.
    private static Cursor findFirstLastNames(ContentResolver cr, ArrayList<String> ids)
    {
      String[] dataProjection = {ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                                 ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                 ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };

      // Restricts Data rows to structured names through the bound MIMETYPE parameter; the IDs are
      // inlined as in the other queries.
      String where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + (ids.size() == 1 ? " = " + ids.get(0) : " IN " + generateCSVforIds(ids)) + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
      
      String[] nameWhereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
      
      return cr.query(ContactsContract.Data.CONTENT_URI, dataProjection, where, nameWhereParams, null);
    }
    
    /**
     * Contacts with a blank display name are skipped, and contacts left without any phone or email
     * are dropped at the end. With no contacts, the result is empty.
     */
    public static LongSparseArray<HashSet<FriendInfo>> getFriendsFromContacts(ContentResolver cr) {
      LongSparseArray<HashSet<FriendInfo>> friendList = new LongSparseArray<HashSet<FriendInfo>>();
      
      ArrayList<String> ids = new ArrayList<String>();
      
      // First, get all the current contacts
      final String CONTACTS_PROJECTION[] = new String[] {
          ContactsContract.Contacts._ID,
          ContactsContract.Contacts.DISPLAY_NAME
        };
      
      Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
          CONTACTS_PROJECTION, null, null, null);

      if (contactsCursor.getCount() <= 0) {
          contactsCursor.close();
          return friendList;
      }
      
      ids.ensureCapacity(contactsCursor.getCount());

      final int CONTACTS_ID_COLUMN = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
      final int CONTACTS_NAME_COLUMN = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

      // First get the list of IDs for the current contacts
      while (contactsCursor.moveToNext()) {
          String id = contactsCursor.getString(CONTACTS_ID_COLUMN);
          String name = contactsCursor.getString(CONTACTS_NAME_COLUMN);
          if(StringUtils.isBlank(name))
              continue;

          ids.add(id);
          HashSet<FriendInfo> set = new HashSet<FriendInfo>();
          // Placeholder holding only the display name; the first phone number or email found is
          // stored in it.
          set.add(new FriendInfo(name, "", "", "", 0, ""));
          friendList.put(Long.valueOf(id), set);
      }
      contactsCursor.close();
        
      Cursor nameCur = findFirstLastNames(cr, ids);
      
      if (nameCur != null)
      {
          final int ID_NAME_COLUMN = nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
          final int FIRSTNAME_COLUMN = nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
          final int LASTNAME_COLUMN = nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
          
          String id, firstName, lastName;
          
          while (nameCur.moveToNext())
          {
              id = nameCur.getString(ID_NAME_COLUMN);
              
              firstName = nameCur.getString(FIRSTNAME_COLUMN);
              lastName = nameCur.getString(LASTNAME_COLUMN);

              // Each returned ID was in ids, so the set exists; at this point it holds only the
              // placeholder.
              HashSet<FriendInfo> set = friendList.get(Long.valueOf(id));
              
              assert(set.size() == 1);
              
              for (FriendInfo friend : set)
              {      
                // Example: "Ann Lee" becomes "Ann" / "Lee". "Mary Ann Lee" has three tokens, so
                // the whole display name becomes the first name and the last name is "".
                if (StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName)) {
                  // If we couldn't get the first and last names, split the display name.
                  firstName = friend.getName();
                  if (StringUtils.isNotBlank(firstName)) {
                    String[] tokens = firstName.split("[ ]+");
                    if (tokens != null && tokens.length == 2) {
                        firstName = tokens[0];
                        lastName = tokens[1];
                    } else
                    {
                    	lastName = "";
                    }
                  }
                  else
                  {
                	  firstName = "";
                	  lastName = "";
                  }
                }
                friend.setFirstAndLastNames(firstName, lastName);
              }
          }
          nameCur.close();
      }
      
      // Find phone numbers for contacts
      Cursor phoneCursor = findPhoneNumbers(cr, ids);

      if (phoneCursor != null) {
          // Set up the columns we want to retrieve
          final int ID_PHONE_COLUMN = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
          final int PHONE_NUMBER_COLUMN = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

          // Retrieve the columns, adding phone numbers to the already created FriendInfos
          while (phoneCursor.moveToNext()) {
              // The query is limited to ids, so the set exists.
              HashSet<FriendInfo> set = friendList.get(Long.valueOf(phoneCursor.getString(ID_PHONE_COLUMN)));
              // Add a phone number to this contact
              addFriendInfoToSet(set, FriendInfo.CONTACTMETHOD_PHONE, phoneCursor.getString(PHONE_NUMBER_COLUMN));
          }
          phoneCursor.close();
      }

      // Find email addresses for contacts
      Cursor emailCursor = findEmails(cr, ids);

      if (emailCursor != null) {
          // Set up the columns we want to retrieve
          final int ID_EMAIL_COLUMN = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
          final int EMAIL_COLUMN = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);

          // Retrieve the columns, adding email addresses to the already created FriendInfos
          while (emailCursor.moveToNext()) {
              HashSet<FriendInfo> set = friendList.get(Long.valueOf(emailCursor.getString(ID_EMAIL_COLUMN)));
              // Add an email to this contact
              addFriendInfoToSet(set, FriendInfo.CONTACTMETHOD_EMAIL, emailCursor.getString(EMAIL_COLUMN));
          }
          emailCursor.close();
      }
      
      return removeEmptySets(friendList);
    }

    // This method removes contacts from the friends list whose only FriendInfo
    // object has no contact method.
    private static LongSparseArray<HashSet<FriendInfo>> removeEmptySets(LongSparseArray<HashSet<FriendInfo>> friends) {
        if(friends == null)
            return null;

        boolean empty;
        HashSet<FriendInfo> set;
        LongSparseArray<HashSet<FriendInfo>> friendNoDupes = new LongSparseArray<HashSet<FriendInfo>>();

        // Only a one-entry set can lack a contact method, because extra entries are added only
        // after the first one has a method. The input is not modified.
        for(int i = 0; i < friends.size(); i++) {
            empty = false;
            set = friends.valueAt(i);
            if (set.size() == 1) {
                Iterator<FriendInfo> itr = set.iterator();
                while(itr.hasNext()) {
                    FriendInfo friend = itr.next();
                    if(!friend.hasContactMethod()) {
                        empty = true;
                    }
                }
            }
            
            if (!empty)
            {
                friendNoDupes.put(friends.keyAt(i), friends.valueAt(i));
            }
        }
        return friendNoDupes;
    }

    /**
     * The first value fills the placeholder. An identical method and value is ignored, and any
     * other value is added as a copy of an existing entry with the new method. Example: one phone
     * and one email give two FriendInfos.
     */
    private static void addFriendInfoToSet(HashSet<FriendInfo> set, int contactMethod, String contactInfo) {
        FriendInfo friendContact = null;
        Iterator<FriendInfo> itr = set.iterator();
        while(itr.hasNext()) {
            friendContact = itr.next();
            if(!friendContact.hasContactMethod()) {
                friendContact.setContactInfo(contactMethod, contactInfo);
                return;
            } else if(friendContact.getContactMethod() == contactMethod &&
                    friendContact.getContactInfo().equals(contactInfo)) {
                // There is an identical contact method already, so we shouldn't add a new one
                return;
            }
        }

        // This contact already has a contact method. We need to add the new contact
        // info as a separate FriendInfo. To do this, we will copy the fields of the
        // already existing FriendInfo which should be in friendContact
        assert(friendContact != null);
        FriendInfo newFriendContact = new FriendInfo(friendContact);

        newFriendContact.setContactInfo(contactMethod, contactInfo);
        set.add(newFriendContact);
    }
    
    public static final long generateKey(FriendInfo friend) {
      return generateKey(friend.getFirstName(), friend.getLastName());
    }
    
    // Packs up to four lower-case characters of each name into a long, one byte per character.
    public static final long generateKey(String fn, String ln) {
      StringBuilder buf = new StringBuilder(8);
      
      if (StringUtils.isNotBlank(fn)) {
        buf.append(fn.toLowerCase(), 0, Math.min(4, fn.length()));
      }
      
      if (StringUtils.isNotBlank(ln)) {
        buf.append(ln.toLowerCase(), 0, Math.min(4, ln.length()));
      }
      
      // Example: "Ann", "Lee" gives "annlee": 'a' in the top byte, then n, n, l, e, e, and two
      // zero bytes. "Robert Smithson" and "Roberta Smith" both reduce to "robesmit" and get the
      // same key.
      long key = 0;
      
      for (int i = 0; i < buf.length(); ++i) {
        // A char above 0xFF overlaps the next higher byte, and for i = 0 its high bits are shifted
        // out.
        key |= ((long)buf.charAt(i)) << ((7-i)*8);
      }

      return key;
    }
}
